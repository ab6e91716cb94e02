/*
 * Queries storage capacity and app cache sizes, and triggers cache clearing across apps.
 * getPackageCacheSize and clearAllAppCaches turn asynchronous PackageManager callbacks into
 * blocking calls. Each passes an observer to PackageCompat and, if the request was accepted, waits
 * on a one-count CountDownLatch that the observer releases on every path. Observers write only
 * into captured variables, which are read after the latch opens.
 */
package com.baidu.tvshield.x37.trash.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.compat.ExternalStorageCompat;
import com.baidu.tvshield.x37.trash.compat.PackageCompat;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    public static String getDataDirPath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    /**
     * Total data-partition bytes, block size times block count, computed in long. For example,
     * 4,096-byte blocks × 1,000,000 blocks gives 4,096,000,000 without int overflow.
     */
    public static long getDataTotalSize() {
        StatFs stat = new StatFs(getDataDirPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Returns -1 when external storage is not mounted or StatFs throws, so callers must treat a
     * negative result as unknown rather than as zero free space.
     */
    public static long getExternalAvailableSize() {
        try {
            if (isExternalStorageMounted()) {
                StatFs statFs = new StatFs(getExternalStoragePath());
                long blockSize = statFs.getBlockSize();
                long availBlocks = statFs.getAvailableBlocks();
                return blockSize * availBlocks;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Blocks until the size callback arrives when the request is accepted. If PackageCompat
     * reports failure, 0 is returned at once.
     */
    @TargetApi(17)
    public static final long getPackageCacheSize(Context context,
            final String packageName, final boolean calledFromOnGetStats) {
        PackageManager pm = SystemServiceUtils.getPackageManager(context);
        // Without a PackageManager, the cache size is reported as zero.
        if (pm == null) return 0;

        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous observer write the result that this method
        // returns.
        final long[] sizes = { 0 };

        // Listed packages return 0 without any query.
        for (String pkgName : ignoredPackages) {
            if (pkgName.equals(packageName)) {
                return sizes[0];
            }
        }
        boolean succ = PackageCompat.requestPackageSizeInfo(pm, packageName,
                new IPackageStatsObserver.Stub() {
                    private boolean hasWritableDir(String pkgName) {
                        File[] dirs = ExternalStorageCompat
                                .getAppCacheDirs(pkgName);
                        if (dirs == null) return false;
                        for (File dir : dirs) {
                            if (dir != null && dir.canWrite()) return true;
                        }
                        return false;
                    }

                    @Override
                    public void onGetStatsCompleted(PackageStats stats,
                            boolean succeeded) {
                        // A failed or empty callback still counts the latch down, leaving the
                        // result at 0.
                        if (!succeeded || stats == null) {
                            latch.countDown();
                            return;
                        }
                        sizes[0] = stats.cacheSize;
                        // On SDK 11 and later, the external cache is added only when called from a
                        // stats callback or when one of the package's external cache dirs is
                        // writable; otherwise only the internal cache counts.
                        if (Build.VERSION.SDK_INT >= 11
                                && (calledFromOnGetStats || hasWritableDir(packageName))) {
                            // try our best to check if we have access to sd
                            // card
                            sizes[0] += stats.externalCacheSize;
                        }
                        // On SDK 17 and later, a total of exactly 4096, 8192 or 12288 bytes is
                        // reported as 0. Any other value, such as 16384, is kept.
                        if (Build.VERSION.SDK_INT >= 17) {
                            if (sizes[0] == 12288) {
                                sizes[0] = 0;
                            } else if (sizes[0] == 4096) {
                                sizes[0] = 0;
                            } else if (sizes[0] == 8192) {
                                sizes[0] = 0;
                            }
                        }
                        latch.countDown();
                    }
                });
        // If interrupted while waiting, the warning is logged and whatever sizes[0] holds at that
        // moment is returned.
        if (succ) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.logWarnWithException(TAG, "Unexpected interruption", e);
            }
        }
        return sizes[0];
    }

    private static final String[] ignoredPackages = {
        "com.sec.knox.containeragent" };

    private static final String EXTERNAL_SD_PATH = getExternalStoragePath() + "/external_sd";

    /**
     * Asks PackageCompat to free getDataTotalSize() - 1 bytes. When the system reports completion,
     * the observer also deletes every writable cache directory of every installed app before
     * releasing the latch.
     */
    public static void clearAllAppCaches(Context context) {
        PackageManager pm = SystemServiceUtils.getPackageManager(context);
        if (pm == null) return;
        long requiredFreeBytes = getDataTotalSize() - 1;

        final CountDownLatch latch = new CountDownLatch(1);
        boolean succ = PackageCompat.freeStorage(pm, requiredFreeBytes,
                new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(String packageName,
                            boolean succeeded) {
                        // Runs regardless of the succeeded flag, once for each completion
                        // callback.
                        for (ApplicationInfo apInfo : pm
                                .getInstalledApplications(0)) {
                            File[] cacheDirs = ExternalStorageCompat.getAppCacheDirs(apInfo.packageName);
                            if (cacheDirs == null) continue;
                            for (File cacheDir : cacheDirs) {
                                if (cacheDir != null && cacheDir.canWrite()) {
                                    IoUtils.deleteFile(cacheDir);
                                }
                            }
                        }
                        latch.countDown();
                    }
                });
        // Blocks until the observer has finished deleting. If freeStorage was not accepted, the
        // method returns immediately and deletes nothing.
        if (succ) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.logWarnWithException(TAG, "Unexpected interruption", e);
            }
        }
    }
}
