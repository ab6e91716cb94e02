/*
 * Lists running third-party apps and decides for each package whether killing it is suggested. A
 * scan gathers running processes and started services from ActivityManager, and reads /proc only
 * when those two sources find nothing. All three sources merge into one ProcessInfo per package
 * through a shared map, list and pid index. updateProcessInfo then combines the stored protect
 * type, the home and input-method packages, the whitelist and the system flag into whitelisted and
 * killSuggested. The instance is a lazy singleton that reloads protect types on a broadcast.
 */
package com.baidu.tvshield.x37.trash.process;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.apps.AppEntry;
import com.baidu.tvshield.x37.trash.apps.AppInfoManager;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.database.ProtectAppsTable;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.net.CollectionUtils;
import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.net.ProcessInfoUtils;
import com.baidu.tvshield.x37.trash.net.SystemServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ProcessManager {

    private final AppControlDbHelper dbHelper;
    /**
     * In-memory copy of the apprunning table, mapping package name to protect type. Both reads and
     * reloads lock on this map itself.
     */
    private final HashMap<String, Integer> protectTypes = new HashMap<String, Integer>();

    private static volatile ProcessManager instance;

    private static final boolean debug = EnvConfig.debug;
    /**
     * Entries that end in "." match any package name starting with them in isSystemPackage; the
     * other entries must match exactly.
     */
    private static final String systemPackages[] =
            {"com.android.providers.", "system", "com.android.phone", "android", "com.android.systemui", "com.baidu.superservice"};

    /**
     * A package named here is forced to non-system and kill-suggested by updateProcessInfo,
     * overriding every other rule.
     */
    private static final String ttsPackages[] = {"com.google.android.tts", "android.speech.tts.TtsEngines"};

    /**
     * Protect types are loaded synchronously before the change receiver is registered, so the
     * first scan already sees the stored values.
     */
    private ProcessManager(Context context) {
        dbHelper = new AppControlDbHelper(context.getApplicationContext());
        loadProtectTypes();
        protectReceiver = new ProtectTypeReceiver();
        protectReceiver.manager = this;
        // Registered on the application context, the receiver stays active until release
        // unregisters it.
        context.getApplicationContext().registerReceiver(protectReceiver,
                new IntentFilter("action.acc.protected.type.changed"));
    }

    private void unregisterProtectReceiver(Context context) {
        if (protectReceiver != null) {
            context.getApplicationContext().unregisterReceiver(protectReceiver);
        }
    }

    private void loadProtectTypes() {
        HashMap<String, Integer> types = new HashMap<String, Integer>();
        // getWritableDatabase runs onCreate or onUpgrade if needed. The database is closed as soon
        // as the rows are read.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor =
                db.query("apprunning", new String[]{"p_name", "p_type"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            types.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        db.close();
        // Rows are gathered into a local map first and swapped in under the lock, so
        // getProtectType never sees a partly filled map.
        synchronized (protectTypes) {
            protectTypes.clear();
            protectTypes.putAll(types);
        }
    }

    /**
     * 优化忽略列表
     */
    private static HashSet<String> whitelist = new HashSet<String>();

    /**
     * Same result as loadWhitelist; isProtected calls it when the set is empty.
     */
    public static void refreshWhitelist(Context context) {
        synchronized (whitelist) {
            loadWhitelist(context);
        }
    }

    /**
     * Replaces the whole set with the package names from ProtectAppsTable plus one pattern entry.
     * Any failure is swallowed and the previous set stays in place.
     */
    public static void loadWhitelist(Context appContext) {
        synchronized (whitelist) {
            try {
                ProtectAppsTable protectAppsTable =
                        new ProtectAppsTable(new AppDataDbOpenHelper(appContext));
                HashSet<String> packages = protectAppsTable.loadPackageNames();
                // Added on every load, so a successful load never leaves the set empty; otherwise
                // isProtected would reload on each call.
                packages.add("com.dianxinos.*");
                whitelist = packages;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Double-checked lazy creation. Because instance is volatile, other threads see the fully
     * built object.
     */
    public static ProcessManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProcessManager.class) {
                if (instance == null) {
                    instance = new ProcessManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters the receiver and clears the singleton, so the next getInstance builds a fresh
     * one that rereads the database.
     */
    private static synchronized void release(Context context) {
        if (instance != null) {
            instance.unregisterProtectReceiver(context);
            instance = null;
        }
    }

    // ---------------------------

    private static long inputMethodCheckTime;
    /**
     * Each cached name is paired with the elapsedRealtime of its last refresh. Check times start
     * at 0, so the first refresh happens once uptime exceeds the window.
     */
    private static String inputMethodPackage;

    private static long homePackageCheckTime;
    private static String homePackage;

    /**
     * Filled on the first call and never refreshed afterwards. An empty query result leaves it
     * empty, so the query repeats on the next call.
     */
    private static ArrayList<String> homePackages = new ArrayList<String>();

    /**
     * Returns the shared list itself, sorted by package name; a null result from the query leaves
     * it empty.
     */
    public static synchronized ArrayList<String> getHomePackages(Context context) {
        if (homePackages.isEmpty()) {

            Intent mainIntent = new Intent("android.intent.action.MAIN");
            mainIntent.addCategory("android.intent.category.HOME");
            PackageManager packageManager = null;
            packageManager = SystemServiceUtils.getPackageManager(context);
            List<ResolveInfo> resolves = null;
            if (packageManager != null) {
                resolves = packageManager.queryIntentActivities(mainIntent, 0);
            }

            for (int i = 0; resolves != null && i < resolves.size(); i++) {
                final String packageName = resolves.get(i).activityInfo.packageName;
                homePackages.add(packageName);
            }
            Collections.sort(homePackages);
        }
        return homePackages;
    }

    /**
     * Returns 0 for a package with no stored row. updateProcessInfo treats 1 and 2 as never
     * kill-suggested, -1 as always kill-suggested, and 0 as undecided.
     */
    public int getProtectType(String packageName) {
        synchronized (protectTypes) {
            if (protectTypes.containsKey(packageName)) {
                return protectTypes.get(packageName);
            }
        }
        return 0;
    }

    public static String getInputMethodPackage(Context context) {
        // Re-queried at most once every 30 seconds; between refreshes the cached name is returned.
        if (inputMethodCheckTime + 30 * 1000 < SystemClock.elapsedRealtime()) {
            inputMethodPackage = ProcessInfoUtils.getDefaultInputMethodPackage(context);
            inputMethodCheckTime = SystemClock.elapsedRealtime();
        }
        return inputMethodPackage;
    }

    public static String getHomePackage(Context context) {
        // Cached for five minutes. It first resolves the default HOME activity. If none resolves,
        // it falls back to all HOME handlers and uses that list only when it holds exactly one
        // package. Otherwise it keeps the previous cached value, which is null at first.
        if (homePackageCheckTime + 5 * 60 * 1000 < SystemClock.elapsedRealtime()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager manager = null;
            manager = SystemServiceUtils.getPackageManager(context);
            ResolveInfo resolveInfo = null;
            try {
                if (manager != null) {
                    resolveInfo = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                }
            } catch (SecurityException e) {
            }
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                homePackage = resolveInfo.activityInfo.packageName;
            } else {
                ArrayList<String> homePackages = ProcessManager.getHomePackages(context);
                if (homePackages.size() == 1) {
                    homePackage = homePackages.get(0);
                }
            }
            homePackageCheckTime = SystemClock.elapsedRealtime();
        }
        return homePackage;
    }

    public static boolean isSystemPackage(String pkgName) {
        // Example: "com.android.providers.media" matches the prefix entry, while
        // "com.android.phone.extra" does not match "com.android.phone", because that entry has no
        // trailing dot.
        for (String packageName : systemPackages) {
            if (pkgName.equals(packageName)
                    || (packageName.endsWith(".") && pkgName.startsWith(packageName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if the importance of process is visible.
     */
    private boolean isVisibleImportance(ActivityManager.RunningAppProcessInfo processInfo) {
        // Importance values grow as a process becomes less important, so this range covers
        // foreground and visible processes and anything ranked between them.
        int importance = processInfo.importance;
        if (importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 应用可能由多个进程组成，此方法用于取得进程所属的包名
     */
    public static String getProcessPackageName(ActivityManager.RunningAppProcessInfo procInfo) {

        // Prefers the package whose name equals the process name. Otherwise it returns the last
        // package in pkgList, and with a null or empty list it returns the process name. Example:
        // process "com.a:remote" with pkgList {"com.a"} gives "com.a".
        String procName = procInfo.processName;

        String pkgName = null;
        if (procInfo.pkgList != null) {
            for (String pkg : procInfo.pkgList) {
                // 如果有一个包名和进程名相同则说明进程就是所属的包
                if (pkg.equals(procName)) {
                    return procName;
                }
                pkgName = pkg;
            }

            if (pkgName != null) {
                return pkgName;
            }
        }
        return procInfo.processName;
    }

    /**
     * Determine if packageName is the candidate of protect suggestion list.
     */
    public static boolean isCandidate(Context context, String packageName, int uid) {

        // UIDs below FIRST_APPLICATION_UID belong to the platform, so such processes and services
        // are never listed.
        if (uid < android.os.Process.FIRST_APPLICATION_UID) {
            return false;
        }
        if (isSystemPackage(packageName)) {
            return false;
        }

        if (context.getPackageName().equals(packageName)) {
            return false;
        }

        return true;
    }

    /**
     * Determine whether the package is protected.
     */
    public static boolean isProtected(Context context, String packageName, boolean allowAsSystem) {

        // Home and input-method packages are always protected, and this check runs before the
        // whitelist is consulted.
        if (packageName.equals(getInputMethodPackage(context))
                || packageName.equals(getHomePackage(context))) {
            return true;
        }

        // An empty whitelist triggers a reload on each call until it holds entries.
        if (whitelist.size() == 0) {
            refreshWhitelist(context);
        }
        if (CollectionUtils.containsMatch(packageName, whitelist)) {
            return true;
        }

        // When nothing above matches, the caller's flag decides; updateProcessInfo passes the
        // package's system flag here.
        return allowAsSystem;
    }

    /**
     * One /proc entry, resolved to a pid, its real uid and the single package that owns that uid.
     */
    private static class ProcessEntry {
        public ProcessEntry(int pid, int uid, String packageName) {
            this.pid = pid;
            this.uid = uid;
            this.packageName = packageName;
        }

        int pid;
        int uid;
        String packageName;
    }

    // ---------------------------

    private void collectFromRunningProcesses(Context context,
                                             HashMap<String, ProcessInfo> resultPackage, List<ProcessInfo> resultList, boolean withIcon,
                                             SparseArray<ProcessInfo> resultPid) {

        // The three collectors share resultPackage, resultList and resultPid. A package seen in
        // several processes or services merges into one ProcessInfo, with each pid added once and
        // indexed in resultPid.
        ActivityManager manager = SystemServiceUtils.getActivityManager(context);
        List<ActivityManager.RunningAppProcessInfo> procList = SystemServiceUtils.getRunningAppProcesses(manager);
        String myPackageName = context.getPackageName();
        String defaultHomePackage = getHomePackage(context);
        String defInputMethodPkg = getInputMethodPackage(context);

        if (procList == null || procList.size() <= 0) {
            return;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            String packageName = getProcessPackageName(procInfo);

            if (myPackageName.equals(packageName)) {
                continue;
            }

            if (!isCandidate(context, packageName, procInfo.uid)) {
                continue;
            }

            // Packages that AppInfoManager does not know are skipped, so only apps with an entry
            // appear.
            AppEntry appEntry = AppInfoManager.getInstance().getAppEntry(packageName);
            if (appEntry == null) {
                if (debug) {
                    Logger.logWarn("ProcessManagerImpl", "app not found: " + packageName);
                }
                continue;
            }

            ProcessInfo pInfo = resultPackage.get(packageName);
            if (pInfo == null) {
                pInfo = new ProcessInfo();
                pInfo.packageName = packageName;
                // foreground comes only from the process that first creates the entry; later
                // processes of the same package do not change it.
                pInfo.foreground = isVisibleImportance(procInfo);
                pInfo.label = appEntry.getLabel();
                if (withIcon) {
                    pInfo.icon = appEntry.getIcon();
                }
                pInfo.system = appEntry.isSystem();
                if (packageName.equals(defaultHomePackage)
                        || packageName.equals(defInputMethodPkg)) {
                    pInfo.system = true;
                }
            }

            if (!pInfo.pids.contains(procInfo.pid)) {
                pInfo.pids.add(procInfo.pid);
                resultPid.append(procInfo.pid, pInfo);
            }

            // Runs again for every process, so the flags reflect the latest protect type. The
            // result depends only on the package, not on the process.
            updateProcessInfo(context, pInfo);

            resultPackage.put(packageName, pInfo);

            // ProcessInfo does not override equals, so contains compares identity and each package
            // object is added once.
            if (!resultList.contains(pInfo)) {
                resultList.add(pInfo);
            }

        }
    }

    private void collectFromRunningServices(Context context,
                                            HashMap<String, ProcessInfo> resultPackage, List<ProcessInfo> resultList, boolean withIcon,
                                            SparseArray<ProcessInfo> resultPid) {

        ActivityManager manager = SystemServiceUtils.getActivityManager(context);
        // Asks for at most 100 running services.
        List<ActivityManager.RunningServiceInfo> serviceList = SystemServiceUtils.getRunningServices(manager, 100);
        if (serviceList == null || serviceList.size() <= 0) {
            return;
        }

        String myPackageName = context.getPackageName();
        String defaultHomePackage = getHomePackage(context);
        String defInputMethodPkg = getInputMethodPackage(context);

        for (ActivityManager.RunningServiceInfo svcInfo : serviceList) {
            // Only services that were started, not merely bound, and that are not waiting to
            // restart are counted.
            if (!svcInfo.started) {
                continue;
            }

            if (svcInfo.restarting > 0) {
                continue;
            }

            String packageName = svcInfo.service.getPackageName();

            if (myPackageName.equals(packageName)) {
                continue;
            }

            if (!isCandidate(context, packageName, svcInfo.uid)) {
                continue;
            }
            AppEntry appEntry = AppInfoManager.getInstance().getAppEntry(packageName);
            if (appEntry == null) {
                if (debug) {
                    Logger.logWarn("ProcessManagerImpl", "app not found: " + packageName);
                }
                continue;
            }

            ProcessInfo pInfo = resultPackage.get(packageName);
            if (pInfo == null) {
                pInfo = new ProcessInfo();
                pInfo.packageName = packageName;
                // For entries created here, foreground comes from the service's own flag rather
                // than from process importance.
                pInfo.foreground = svcInfo.foreground;
                pInfo.label = appEntry.getLabel();
                if (withIcon) {
                    pInfo.icon = appEntry.getIcon();
                }
                pInfo.system = appEntry.isSystem();
            }

            // Applied to existing entries as well, not only to newly created ones.
            if (packageName.equals(defaultHomePackage)
                    || packageName.equals(defInputMethodPkg)) {
                pInfo.system = true;
            }

            if (!pInfo.services.contains(svcInfo.service)) {
                pInfo.services.add(svcInfo.service);
            }

            if (!pInfo.pids.contains(svcInfo.pid)) {
                pInfo.pids.add(svcInfo.pid);
                resultPid.append(svcInfo.pid, pInfo);
            }

            updateProcessInfo(context, pInfo);

            resultPackage.put(packageName, pInfo);
            if (!resultList.contains(pInfo)) {
                resultList.add(pInfo);
            }
        }
    }

    private void collectFromProcFiles(Context context,
                                      HashMap<String, ProcessInfo> resultPackage, List<ProcessInfo> resultList, boolean withIcon,
                                      SparseArray<ProcessInfo> resultPid) {

        // Runs only when both ActivityManager passes found nothing; see scanRunningProcesses.
        ArrayList<ProcessEntry> procList = listProcFiles(context);
        String myPackageName = context.getPackageName();
        String defaultHomePackage = getHomePackage(context);
        String defInputMethodPkg = getInputMethodPackage(context);
        if (procList == null || procList.size() <= 0) {
            return;
        }
        for (ProcessEntry procInfo : procList) {
            if (myPackageName.equals(procInfo.packageName)) {
                continue;
            }

            if (!isCandidate(context, procInfo.packageName, procInfo.uid)) {
                continue;
            }

            AppEntry appEntry = AppInfoManager.getInstance().getAppEntry(procInfo.packageName);
            if (appEntry == null) {
                if (debug) {
                    Logger.logWarn("ProcessManagerImpl", "app not found: " + procInfo.packageName);
                }
                continue;
            }

            ProcessInfo pInfo = resultPackage.get(procInfo.packageName);
            if (pInfo == null) {
                // Entries created from /proc never set foreground, so it stays false.
                pInfo = new ProcessInfo();
                pInfo.packageName = procInfo.packageName;
                pInfo.label = appEntry.getLabel();
                if (withIcon) {
                    pInfo.icon = appEntry.getIcon();
                }
                pInfo.system = appEntry.isSystem();
                if (procInfo.packageName.equals(defaultHomePackage)
                        || procInfo.packageName.equals(defInputMethodPkg)) {
                    pInfo.system = true;
                }
            }

            if (!pInfo.pids.contains(procInfo.pid)) {
                pInfo.pids.add(procInfo.pid);
                resultPid.append(procInfo.pid, pInfo);
            }

            updateProcessInfo(context, pInfo);

            resultPackage.put(procInfo.packageName, pInfo);

            if (!resultList.contains(pInfo)) {
                resultList.add(pInfo);
            }
        }
    }

    /**
     * Each numeric directory under /proc is a pid; the first field of its stat file must equal
     * that pid. The real uid is the first number after "Uid:" in the status file. Example: the
     * line "Uid: 10057 10057 10057 10057" gives uid 10057. Names that are not numbers make
     * parseInt throw, and the catch skips them.
     */
    private ArrayList<ProcessEntry> listProcFiles(Context context) {
        ArrayList<ProcessEntry> procList = new ArrayList<ProcessEntry>();
        File procDir = new File("/proc");

        File[] fileList = procDir.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                String fileName = file.getName();
                int pid = -1;
                int uid = -1;

                try {
                    pid = Integer.parseInt(fileName);

                    String stat = IoUtils.readFileToString(String.format(Locale.ENGLISH, "/proc/%d/stat", pid));
                    if (stat != null) {
                        String[] statFields = stat.split(" ");
                        if (pid != Integer.parseInt(statFields[0])) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    String status = IoUtils.readFileToString(String.format(Locale.ENGLISH, "/proc/%d/status", pid));
                    if (status != null) {
                        String[] statFields = status.split("\n");
                        for (String str : statFields) {
                            String[] fields = str.trim().split("\\s+");

                            if ("Uid:".equals(fields[0])) {
                                uid = Integer.parseInt(fields[1]);
                                break;
                            }
                        }
                    } else {
                        continue;
                    }

                    String[] packageList = null;
                    PackageManager manager = null;
                    manager = SystemServiceUtils.getPackageManager(context);
                    if (manager != null) {
                        // A shared uid returns several packages, and the length check below drops
                        // it.
                        packageList = manager.getPackagesForUid(uid);
                    }

                    // 只处理 uid 仅对应一个包名的普通应用
                    if (packageList != null && packageList.length == 1 && uid >= android.os.Process.FIRST_APPLICATION_UID) {

                        if (debug) {
                            Logger.logDebug("ProcessManagerImpl", "pid : " + pid + "; uid : " + uid + "; pkgName : "
                                    + packageList[0]);
                        }

                        procList.add(new ProcessEntry(pid, uid, packageList[0]));
                    }
                } catch (Exception e) {
                }
            }
        }

        return procList;
    }

    /**
     * Runs on the caller's thread. It reports onScanStart, then onListReady with every candidate,
     * then one onProgress per candidate, then onScanFinished with the filtered list, which is also
     * returned. When no source finds anything, onScanFinished gets the empty list and onListReady
     * is skipped. withNotKill drops entries whose memorySize is 0 or less, and withService keeps
     * only kill-suggested entries.
     */
    public List<ProcessInfo> scanRunningProcesses(Context context,
                                                  boolean withIcon, boolean withMemory, boolean withNotKill, boolean withService,
                                                  ScanListener listener) {
        if (debug) {
            Logger.logDebug("ProcessManagerImpl", "scanRunningProcessList enter");
        }
        if (listener != null) {
            listener.onScanStart();
        }

        int total = 0;
        int current = 0;
        HashMap<String, ProcessInfo> resultPackage = new HashMap<String, ProcessInfo>();
        List<ProcessInfo> resultList = new ArrayList<ProcessInfo>();
        SparseArray<ProcessInfo> resultPid = new SparseArray<ProcessInfo>();

        collectFromRunningProcesses(context, resultPackage, resultList, withIcon, resultPid);
        collectFromRunningServices(context, resultPackage, resultList, withIcon, resultPid);
        // The /proc fallback runs only when processes and services together produced no
        // candidates.
        if (resultList == null || resultList.size() == 0) {
            collectFromProcFiles(context, resultPackage, resultList, withIcon, resultPid);
            if (resultList == null || resultList.size() == 0) {
                if (listener != null) {
                    listener.onScanFinished(resultList);
                }
                return resultList;
            }
        }

        // 先准备好列表界面，然后在获取package内存占用大小
        if (listener != null) {
            listener.onListReady(resultList);
        }

        ActivityManager manager = SystemServiceUtils.getActivityManager(context);
        // Filtered output; resultList keeps all candidates and is the list already given to
        // onListReady.
        List<ProcessInfo> tmpList = new ArrayList<ProcessInfo>();

        total = resultList.size();
        for (ProcessInfo pInfo : resultList) {
            current++;

            if (debug) {
                Logger.logDebug("ProcessManagerImpl", "package:" + pInfo.packageName + ", foreground:"
                        + pInfo.foreground + ", killSuggested:" + pInfo.killSuggested + ", system:"
                        + pInfo.system);
            }
            if (withMemory && manager != null) {
                // Without withMemory, memorySize stays 0, so withNotKill would then drop every
                // entry.
                pInfo.memorySize = sumMemory(manager, pInfo.pids);
            }

            if (listener != null) {
                // Multiplying before dividing keeps integer precision. Example: entry 3 of 8 gives
                // 300 / 8 = 37, and the last entry always gives 100. total is above 0 because the
                // empty case returned earlier.
                int progress = 100 * current / total;
                listener.onProgress(pInfo, progress);
            }

            if (withNotKill && pInfo.memorySize <= 0) {
                continue;
            }

            if (withService && !pInfo.killSuggested) {
                continue;
            }

            tmpList.add(pInfo);
        }

        if (listener != null) {
            listener.onScanFinished(tmpList);
        }

        return tmpList;
    }

    /**
     * Copies the pids into an int array and adds up the per-pid PSS values from ProcessInfoUtils;
     * a null list gives 0.
     */
    private int sumMemory(ActivityManager manager, List<Integer> pids) {
        int usedSize = 0;
        if (pids != null) {
            int[] pidsArray = new int[pids.size()];
            int pidLength = pids.size();
            for (int i = 0; i < pidLength; i++) {
                pidsArray[i] = pids.get(i);
            }
            int[] memory = ProcessInfoUtils.getProcessPssValues(manager, pidsArray);

            for (int j = 0; j < memory.length; j++) {
                usedSize += memory[j];
            }
        }

        return usedSize;
    }

    /**
     * Decision order: the system flag wins first, then protect type 1 or 2 (never suggest) or -1
     * (always suggest), then the whitelist. A home or input-method package with type 0 is treated
     * as type 1. The text-to-speech override runs last and beats all of these. Example: a
     * non-system package with no stored row that is not whitelisted gets killSuggested true.
     */
    private void updateProcessInfo(Context context, ProcessInfo proc) {

        int protectType = getProtectType(proc.packageName);
        if (protectType == 0
                && (proc.packageName.equals(getHomePackage(context)) || proc.packageName
                .equals(getInputMethodPackage(context)))) {
            protectType = 1;
        }

        // System packages are also reported as whitelisted, because system is passed as
        // allowAsSystem.
        proc.whitelisted = isProtected(context, proc.packageName, proc.system);
        if (proc.system) {
            proc.killSuggested = false;
        } else if (protectType == 1 || protectType == 2) {
            proc.killSuggested = false;
        } else if (protectType == -1) {
            proc.killSuggested = true;
        } else {
            proc.killSuggested = !proc.whitelisted;
        }

        for (String pkgName : ttsPackages) {
            if (pkgName.equals(proc.packageName)) {
                proc.system = false;
                proc.killSuggested = true;
                break;
            }
        }
    }

    ProtectTypeReceiver protectReceiver;

    /**
     * Reloads protect types when the change broadcast arrives. Registered without a handler,
     * onReceive runs on the main thread, so the database read happens there.
     */
    class ProtectTypeReceiver extends BroadcastReceiver {

        ProcessManager manager;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (debug) {
                Logger.logDebug("ProcessManagerImpl", " ProtectSuggestedTypeChangedReceiver enter, action:" + action
                        + ", pid : " + android.os.Process.myPid());
            }

            if ("action.acc.protected.type.changed".equals(action)) {
                manager.loadProtectTypes();
            }
        }

    }

    /**
     * Reloads the whitelist, then unregisters the receiver and drops the singleton; the next
     * getInstance rereads the protect types.
     */
    public static void resetState(Context context) {
        loadWhitelist(context);
        release(context);
    }

}
