/*
 * Reports one TrashItem for each installed app whose cache size from StorageUtils is non-zero. On
 * devices with four or more processors the constructor starts a thread that checks every app and
 * queues items into pendingItems, and nextItem hands them out. Otherwise onStart obtains the
 * PackageManager and each nextItem call checks one app. Either way finishScan caches the collected
 * items and sets state 2 and progress 100 once the list is exhausted.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.PackageUtils;
import com.baidu.tvshield.x37.trash.net.StorageUtils;
import com.baidu.tvshield.x37.trash.net.StringUtils;
import com.baidu.tvshield.x37.trash.net.SystemServiceUtils;

import java.util.LinkedList;
import java.util.List;

public class AppCacheScanner extends TrashScanner {

    private static final boolean DEBUG = EnvConfig.debug;
    /**
     * Filled by loadInstalledApps; scannedCount indexes into it in single-thread mode, and both
     * modes compute progress from its size.
     */
    private List<ApplicationInfo> installedApps = null;
    /**
     * Created only in multi-thread mode; the background thread adds and nextItem polls, both under
     * its lock.
     */
    private LinkedList<TrashItem> pendingItems;
    private int scannedCount = 0;
    /**
     * Set by the background thread after its last item is queued; nextItem finishes the scan only
     * when this is set and the queue is empty.
     */
    private boolean scanDone;
    private boolean multiThread;
    private PackageManager packageManager;

    public AppCacheScanner(Context context) {
        super(context, null);

        // The mode is fixed here; in multi-thread mode initScanner has already run, so onStart
        // skips it.
        if (Runtime.getRuntime().availableProcessors() >= 4) {
            multiThread = true;
            pendingItems = new LinkedList<TrashItem>();
            initScanner();
            new Thread() {
                @Override
                public void run() {
                    scanInBackground();
                }
            }.start();
        }
    }

    private void scanInBackground() {
        if (DEBUG) {
            Logger.logDebug("T_SCN.AC", "startScanInSubThread");
        }

        if (loadInstalledApps() && installedApps != null) {
            scanApps(installedApps);
            installedApps.clear();
        }
        scanDone = true;
    }

    private void scanApps(List<ApplicationInfo> appList) {
        for (final ApplicationInfo appInfo : appList) {
            final String appName = getAppLabel(appInfo);

            //更新进度数据
            progress = (scannedCount) * 100 / installedApps.size();
            if (progress < 0) {
                progress = 1;
            }
            currentPath = appName;
            scannedCount++;

            long cacheSize = getPackageCacheSize(context, appInfo.packageName);
            // Apps with no cache produce no item.
            if (cacheSize == 0) {
                continue;
            }

            //拿到全部的信息
            final TrashItem item = new TrashItem(2048);

            item.packageName = appInfo.packageName;
            item.appName = appName;
            //应用安装目录
            item.filePath = appInfo.sourceDir;
            item.size = cacheSize;

            synchronized (pendingItems) {
                pendingItems.add(item);
            }
        }
    }

    private void initScanner() {
        if (DEBUG) {
            Logger.logDebug("T_SCN.AC", "AppCacheScanner state=" + state);
        }

        if (1 != state) {
            state = 1;
            packageManager = SystemServiceUtils.getPackageManager(context);
        }
    }

    @Override
    public void onStart() {
        if (!multiThread) {
            initScanner();
        }
    }

    private TrashItem nextAppItem() {
        // Single-thread counterpart of one scanApps iteration, requiring scannedCount below the
        // list size; returns null for an app with zero cache, so a null from nextItem can mean a
        // skipped app rather than the end, which state 2 signals.
        final ApplicationInfo appInfo = installedApps.get(scannedCount);
        final String appName = getAppLabel(appInfo);

        //更新进度数据
        progress = (scannedCount) * 100 / installedApps.size();
        if (progress < 0) {
            progress = 1;
        }
        currentPath = appName;
        scannedCount++;

        long cacheSize = getPackageCacheSize(context, appInfo.packageName);
        if (cacheSize == 0) {
            return null;
        }

        //拿到全部的信息
        final TrashItem item = new TrashItem(2048);
        item.appName = appName;
        item.size = cacheSize;
        item.filePath = appInfo.sourceDir;
        item.packageName = appInfo.packageName;

        return item;
    }
    //加载已安装应用列表
    private boolean loadInstalledApps() {
        // Returns false when the PackageManager was never obtained or the list is empty, and
        // nextItem then ends the scan at once.
        if (packageManager != null) {
            installedApps = packageManager
                    .getInstalledApplications(0);
            if (!installedApps.isEmpty()) {
                progress = 1;
                currentPath = getAppLabel(installedApps.get(0));
                return true;
            }
        }
        return false;
    }
    //主要是数据的清理工作，以及状态机的转换
    private void finishScan() {
        TrashScanCache.cacheScanResult(items);
        state = 2;
        progress = 100;
    }
    @Override
    public TrashItem nextItem() {
        if (multiThread) {
            final TrashItem item;
            synchronized (pendingItems) {
                item = pendingItems.poll();
            }
            // An empty queue before scanDone just yields null and the caller keeps polling.
            if (item == null) {
                if (scanDone) {
                    if (DEBUG) {
                        Logger.logDebug("T_SCN.AC", "back ground scan end...");
                    }
                    finishScan();
                }
            } else {
                addItem(item);
                return item;
            }
        } else {
            // The first single-thread call only loads the list and returns null; each later call
            // checks one app.
            if (installedApps == null) {
                if (!loadInstalledApps()) {
                    finishScan();
                }
            } else if (scannedCount < installedApps.size()) {
                final TrashItem item = nextAppItem();
                if (item == null) {
                    return null;
                }
                addItem(item);
                return item;
            } else {
                installedApps.clear();
                finishScan();
            }
        }
        return null;
    }

    private String getAppLabel(final ApplicationInfo info) {
        // A null label becomes an empty string before leading whitespace is trimmed.
        final CharSequence label = info.loadLabel(packageManager);
        return StringUtils.trimLeadingWhitespace(label == null ? "" : label.toString());
    }

    public static void clearPackageCache(Context appContext, String packageName) {
        PackageUtils.openAppSettings(appContext, packageName);
    }

    private long getPackageCacheSize(Context appContext, String packageName) {
        return StorageUtils.getPackageCacheSize(appContext, packageName, false);
    }

    public static void clearAllCache(final Context context) {
        StorageUtils.clearAllAppCaches(context);
    }

}
