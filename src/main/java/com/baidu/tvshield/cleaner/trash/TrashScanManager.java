/*
 * Coordinates trash scanning and cleaning on two looper threads. The scan thread runs scanners one
 * type at a time, and the callback thread passes items, progress and completion to every scan task
 * that asked for that type. startScan turns requested category masks into scanner type numbers,
 * registers the task under each type, queues the types and starts pulling items. Each item is sent
 * to the callback thread and reaches ScanCallback, which fills scanItems and the pendingCleanItems
 * queue that a later startClean drains through CleanCallback.pollItem. runningTasks holds every
 * live scan, clean, cache read or database update by id. A check every 20 seconds quits both
 * threads and clears the singleton once that map is empty and every scanner is finished.
 */
package com.baidu.tvshield.cleaner.trash;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.x37.trash.appdb.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.clean.AppCacheCleanInfo;
import com.baidu.tvshield.x37.trash.clean.CleanInfo;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.plugin.PathUtil;
import com.baidu.tvshield.x37.trash.scan.ApkFileScanner;
import com.baidu.tvshield.x37.trash.scan.ApkScanner;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.scan.ExternalCacheScanner;
import com.baidu.tvshield.x37.trash.scan.MediaScanner;
import com.baidu.tvshield.x37.trash.scan.Scanner;
import com.baidu.tvshield.x37.trash.scan.SystemCacheScanner;
import com.baidu.tvshield.x37.trash.scan.TrashScanner;
import com.baidu.tvshield.x37.trash.stats.CleanTimeRecorder;
import com.baidu.tvshield.x37.trash.stats.CleanerConfig;
import com.baidu.tvshield.x37.trash.stats.LibStatsReporter;
import com.baidu.tvshield.x37.trash.stats.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. After the idle check clears instance, the next getInstance call builds a
 * new manager with new threads and empty scanner slots.
 */
public class TrashScanManager {

    private static final boolean DEBUG = CleanerConfig.DEBUG;
    private static TrashScanManager instance;
    /**
     * Indexed by scanner type 1 to 7, and slot 0 stays unused because createScanner accepts only 1
     * to length-1. Each slot is filled lazily and then reused, so results survive between scans
     * until the slot is cleared.
     */
    private final Scanner[] scanners = new Scanner[8];
    /**
     * Maps task ids to a ScanTask, an InnerTrashCleaner or null. Null values still count as
     * entries, so an updateDb or cache read in progress keeps isEmpty false and holds off the idle
     * shutdown.
     */
    private final HashMap<String, Object> runningTasks = new HashMap<>();
    /**
     * Scanner type to the set of tasks waiting for that type's output. The scan thread writes it
     * and the callback thread reads it, and every reader copies a set under its own monitor before
     * iterating.
     */
    private final SparseArray<HashSet<ScanTask>> taskSetsByType = new SparseArray<>();
    /**
     * Per-type elapsed-time accumulators. scanNext starts or resumes them, and finishTimer closes
     * and removes them.
     */
    private final SparseArray<ScanTimer> scanTimers = new SparseArray<>();
    /**
     * Held by scanNext while it swaps the current scanner and currentScanType, and by the callback
     * thread's progress tick and type-finished handling, so neither sees a half-switched pair.
     */
    private final Object lock = new Object();
    private Context appContext;
    /**
     * Filled on the callback thread by ScanCallback.onItem and drained one entry at a time by
     * CleanCallback.pollItem. startClean passes its size when the clean is posted.
     */
    LinkedList<CleanInfo> pendingCleanItems = new LinkedList<>();
    /**
     * Items accepted by ScanCallback for the current scan. It is cleared at scan start and at
     * clean end.
     */
    List<TrashItem> scanItems = new ArrayList<>();
    private HandlerThread scanThread;// 扫描线程
    private ScanHandler scanHandler;// 扫描Handler
    private HandlerThread callbackThread;
    private CallbackHandler callbackHandler;
    /**
     * Written only inside scanNext under lock, and read by the callback thread's progress tick
     * under the same lock.
     */
    private int currentScanType;// 当前扫描类型
    private ScanMonitor monitor;
    private CleanStatistics recorder;
    /**
     * Storage root paths, used only by stripPrefix to shorten reported paths.
     */
    private String[] cachePaths;

    /**
     * Keeps the application context rather than the caller's context, because the singleton
     * outlives any single component.
     */
    private TrashScanManager(@NonNull Context appContext) {
        this.appContext = appContext.getApplicationContext();
        cachePaths = PathUtil.getStoragePaths(this.appContext);

        // Each HandlerThread is started before getLooper is called, since only a started thread
        // has a looper to give a handler.
        scanThread = new HandlerThread("trash_scan");
        scanThread.start();
        callbackThread = new HandlerThread("trash_scan_cb");
        callbackThread.start();
        callbackHandler = new CallbackHandler(callbackThread.getLooper());
        scanHandler = new ScanHandler(scanThread.getLooper());
        // 20秒后检查是否可以结束扫描线程
        scanHandler.sendEmptyMessageDelayed(ScanHandler.TASK_BACKGROUND_KILL_CHECK, 20 * 1000);

        // The monitor is shared with the type 7 scanner and is told about scan time per type and
        // about each finished task.
        monitor = new ScanMonitor(false);
    }

    /**
     * @param context Context
     * @return TrashScanManager 单例模式 创建TrashScanManager
     */
    public static TrashScanManager getInstance(Context context) {
        if (instance == null) {// 先检查实例是否存在,如果不存在才进入下面的同步块
            synchronized (TrashScanManager.class) {
                if (instance == null) {// 再次检查实例是否存在,如果不存在才真正的创建实例
                    // Runs again whenever the idle check has set instance to null, so callers must
                    // not keep an old manager across idle periods.
                    instance = new TrashScanManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取或创建指定类型的扫描器
     */
    @Nullable
    private Scanner createScanner(int scanType) {
        // Returns the cached scanner for the type or builds it on first use. Any type outside 1 to
        // 7 returns null in release builds, and scanNext then skips it.
        Scanner scanner = null;
        if (scanType > 0 && scanType < scanners.length) {
            scanner = scanners[scanType];
            if (scanner == null) {
                switch (scanType) {
                    case 1:
                        // Types 1 and 4 are both rooted at the external storage directory only.
                        scanner = new TrashScanner(appContext,
                                new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()});
                        break;
                    case 2:
                        scanner = new ApkScanner(appContext);
                        break;
                    case 3:
                        scanner = new MediaScanner(appContext);
                        break;
                    case 4:
                        scanner = new ExternalCacheScanner(appContext,
                                new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()});
                        break;
                    case 5:
                        scanner = new AppCacheScanner(appContext);
                        break;
                    case 6:
                        // 使用类型1扫描器已有的结果
                        scanner = new SystemCacheScanner(appContext,
                                scanners[1].getResults());
                        break;
                    case 7:
                        // Type 7 gets an empty root array plus the shared monitor.
                        scanner = new ApkFileScanner(appContext, new String[]{},
                                monitor);
                        break;
                }
                scanners[scanType] = scanner;
                if (DEBUG) {
                    Logger.log("TrashCleanScannerManager", "Scanner:" + scanner);
                }
            }
        } else {
            // An out-of-range type is fatal only in debug builds.
            if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + scanType);
            }
        }
        return scanner;
    }

    /**
     * 启动扫描任务
     */
    public void startScan(String taskId, Bundle extras, boolean isFirst, int[] scanTypes,
                          Callback callback) {
        // The listener keeps the raw masks to filter items, while the task resolves the same masks
        // into scanner type numbers.
        ScanTask scanTask = new ScanTask(taskId, extras, isFirst, scanTypes, new ScanCallback(
                callback, scanTypes));

        // The task is registered before any message is posted, so an idle check that runs in
        // between sees a non-empty map and does not quit the threads.
        synchronized (runningTasks) {
            runningTasks.put(taskId, scanTask);
        }
        // Created on the first scan and then used only on the scan thread, for scanners whose
        // recordStats is set.
        if (recorder == null) {
            recorder = new CleanStatistics();
        }
        // Posted at the front of the queue so the new task's types are queued before the current
        // scanner pulls its next item.
        scanHandler.sendMessageAtFrontOfQueue(scanHandler.obtainMessage(ScanHandler.TASK_SCAN_START,
                scanTask));
        // Also posted at the front, so onStart clears the shared result lists before any item
        // queued afterwards is delivered.
        callbackHandler.postStart(scanTask);
    }

    /**
     * 关闭扫描任务
     */
    void stopScan(String taskId) {
        // The entry is removed whatever kind it is. Only a ScanTask goes on to receive the stop
        // messages; other entries are just dropped.
        Object task;
        synchronized (runningTasks) {
            task = runningTasks.remove(taskId);
        }

        if (task != null && task instanceof ScanTask) {
            if (DEBUG) {
                Logger.log("TrashCleanScannerManager", "stopTrashScan:" + taskId);
            }
            ScanTask scanTask = (ScanTask) task;
            // Only detaches the task from the per-type sets on the scan thread. The running
            // scanner keeps going for any other task that still wants its type.
            scanHandler.sendMessageAtFrontOfQueue(scanHandler.obtainMessage(
                    ScanHandler.TASK_SCAN_STOP, scanTask));
            // Delivers onEnd to the stopped task's listener ahead of any items or progress still
            // queued for it.
            callbackHandler.postStop(scanTask);
        } else {
            if (DEBUG) {
                Logger.log("TrashCleanScannerManager", "task not found by name");
            }
        }
    }

    /**
     * 停止清理
     */
    public void cancelClean(String taskId) {
        // Expects the id to map to an InnerTrashCleaner. Unknown ids and null entries change
        // nothing.
        InnerTrashCleaner innerCleaner = (InnerTrashCleaner) runningTasks.get(taskId);
        if (innerCleaner != null) {
            innerCleaner.cancel();
            runningTasks.remove(taskId);
        }
    }

    /**
     * 开始清理,同名任务已存在时不重复启动
     */
    public void startClean(String taskId, int cleanType, long cleanSize, boolean isDone,
                           boolean deepResult, Callback callback) {
        // If a cleaner with this id is already registered, the call returns without starting a
        // second one.
        InnerTrashCleaner innerCleaner = (InnerTrashCleaner) runningTasks.get(taskId);
        if (innerCleaner == null) {
            // The cleaner shares the live scanners array, so it sees whatever the scans left in
            // each slot.
            innerCleaner = new InnerTrashCleaner(appContext, scanners, cleanSize, isDone,
                    deepResult, new CleanCallback(callback, taskId));
            runningTasks.put(taskId, innerCleaner);
            // arg1 carries the count of queued clean items at posting time. The clean then runs on
            // the scan thread ahead of any pending scan steps.
            scanHandler.sendMessageAtFrontOfQueue(scanHandler.obtainMessage(
                    ScanHandler.TASK_CLEAN, pendingCleanItems.size(), -1, innerCleaner));
        }
    }

    /**
     * 在扫描线程中更新数据库,并阻塞等待结果
     */
    public boolean updateDb(final String taskId, String packageStates) {
        if (DEBUG) {
            Logger.log("TrashCleanScannerManager", "updateDB:" + taskId + "," + packageStates);
        }
        // The null entry only marks the work as live so the idle check does not quit the scan
        // thread before the message runs.
        runningTasks.put(taskId, null);
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        final boolean[] res = new boolean[]{false};
        UpdateCallback updateCallback = new UpdateCallback() {

            @Override
            public void onUpdated(boolean result) {
                res[0] = result;
                latch.countDown();
            }

            @Override
            public String getTaskName() {
                return taskId;
            }

        };
        Pair<UpdateCallback, String> data = new Pair<>(updateCallback, packageStates);
        // Queued at the back, so the update runs after any scan steps already waiting.
        scanHandler.obtainMessage(ScanHandler.TASK_UPDATE_DB, data).sendToTarget();
        // If the wait is interrupted, res[0] still holds false unless the callback already ran, so
        // the caller sees a failure.
        try {
            // 阻塞当前线程,直到扫描线程回调结果
            latch.await();
        } catch (InterruptedException e) {
            if (DEBUG) {
                Logger.logException("TrashCleanScannerManager", "", e);
            }
        }
        if (DEBUG) {
            Logger.log("TrashCleanScannerManager", "updateDB: result=" + res[0]);
        }
        return res[0];
    }

    /**
     * 计算结束时间 每扫描完毕一种类型执行一次
     *
     * @param type int
     */
    private void finishTimer(int type) {
        // Adds the last running stretch and reports the total once per type. For example, a timer
        // marked at 1000 ms and closed at 4000 ms reports 3000. The timer is removed, so later
        // calls for the same type do nothing until scanNext makes a new one.
        ScanTimer timer = scanTimers.get(type);// 定时器
        if (timer == null) {
            return;
        }
        timer.accumulate(SystemClock.elapsedRealtime());
        long totalTime = timer.getTotalTime();
        monitor.recordScanTime(type, totalTime);
        scanTimers.remove(type);
    }

    /**
     * 清理回调
     */
    private class CleanCallback implements CleanListener {
        private Callback callback;
        private String taskName;

        CleanCallback(Callback callback, String taskName) {
            this.callback = callback;
            this.taskName = taskName;
        }

        @Override
        public void onStart() {
            callback.onBegin(new Object[0]);
            LibStatsReporter.getInstance(appContext).reportEvent("starttrashclean", 1);
        }

        @Override
        public void onProgress(int type, int state, int finished, long count, String title) {
            // The state argument is not passed on; the caller receives type, finished, count and
            // title.
            callback.onProgress1(new Object[]{type, finished, count, title});
        }

        @Override
        public void onItemSized(int type, long size) {

        }

        @Override
        public void onEnd() {
            // Clearing both lists means a second clean without a new scan finds nothing to poll.
            // Removing the id lets the idle check proceed.
            scanItems.clear();
            pendingCleanItems.clear();
            callback.onEnd(new Object[0]);
            runningTasks.remove(taskName);
            LibStatsReporter.getInstance(appContext).reportEvent("endtrashclean", 1);
        }

        @Override
        public CleanInfo pollItem() {
            // Returns null once the queue is empty, which is how the cleaner learns there is no
            // more work.
            CleanInfo item = pendingCleanItems.poll();
            return item;
        }

        @Override
        public void onTypeDone(int type) {

        }

    }

    /**
     * 从缓存读取各类型的扫描结果并回调
     */
    private class CacheReader {
        TrashScanManager owner;
        private String taskName;
        private CacheReadListener callback;
        private int[] types;

        void dispatch() {
            // A null entry keeps the idle check from quitting while the replay runs; it is removed
            // after onFinish.
            owner.runningTasks.put(taskName, null);

            for (int i : types) {
                ArrayList<TrashItem> cacheItems = ScanResultCache.getItemsByType(i);

                callback.onTypeStart(i, cacheItems.size());

                for (TrashItem item : cacheItems) {
                    callback.onItem(item);
                }
            }

            callback.onFinish();
            owner.runningTasks.remove(taskName);

        }

    }

    /**
     * 扫描回调
     */
    private class ScanCallback implements ScanListener {
        private Callback callback;
        // 目标类型
        private int typeMask = 0;
        private boolean finished;// 是否已加入应用缓存的清理项

        /**
         * The masks are ORed together. For example, {0x0001, 0x0800} gives 0x0801, and an item
         * passes when its type shares any bit with that value.
         */
        ScanCallback(Callback callback, int[] targetTypes) {
            this.callback = callback;
            int mask = 0;
            for (int i = 0; i < targetTypes.length; i++) {
                mask |= targetTypes[i];
            }
            this.typeMask = mask;
        }

        @Override
        public void onStart() {
            // Reset so that each scan adds its single app cache clean entry again.
            finished = false;
            // Starting any scan discards earlier results and queued clean entries, including those
            // from an earlier scan that was never cleaned.
            scanItems.clear();
            pendingCleanItems.clear();
            callback.onBegin(new Object[0]);

            LibStatsReporter.getInstance(appContext).reportEvent("starttrashscan", 1);
        }

        @Override
        public void onProgress(int targetType, String path) {
            callback.onProgress2(new Object[]{targetType, path});
        }

        /**
         * Type 64 items always produce a clean entry. Type 128 items produce one only when status
         * is 1 and checked is true. Any other case returns null and the item is skipped entirely.
         */
        private CleanInfo cleanItemFor(AppTrashItem item) {
            CleanInfo cleanItem = null;
            switch (item.type) {
                case 64:
                    cleanItem = item.createCleanInfo(false);
                    break;
                case 128:
                    if (1 == item.status && item.checked) {
                        cleanItem = item.createCleanInfo(true);
                    }
                    break;
            }
            return cleanItem;
        }

        @Override
        public void onItem(int targetType, TrashItem trashItem) {
            // 只处理调用方请求的类型
            if ((trashItem.type & typeMask) != 0) {
                // Groups are expanded, and each child is filtered on its own by cleanItemFor. Only
                // children that produce a clean entry are reported and recorded.
                if (trashItem instanceof AppTrashItemGroup) {
                    for (AppTrashItem appTrashItem : ((AppTrashItemGroup) trashItem).items) {
                        CleanInfo cleaninfo = cleanItemFor(appTrashItem);
                        if (cleaninfo != null) {
                            callback.onProgress1(new Object[]{appTrashItem.getSummary()});
                            scanItems.add(appTrashItem);
                            pendingCleanItems.add(cleaninfo);
                        }
                    }
                } else if (trashItem instanceof AppTrashItem) {
                    CleanInfo cleanItem = cleanItemFor((AppTrashItem) trashItem);
                    if (cleanItem != null) {
                        callback.onProgress1(new Object[]{trashItem.getSummary()});
                        scanItems.add(trashItem);
                        pendingCleanItems.add(cleanItem);
                    }
                } else if (trashItem instanceof MediaFolderItem) {
                    MediaFolderItem mediaFolderItem = (MediaFolderItem) trashItem;
                    for (MediaTrashItem mediaItem : mediaFolderItem.mediaItems) {
                        callback.onProgress1(new Object[]{mediaItem.getSummary()});
                        scanItems.add(mediaItem);
                        pendingCleanItems.add(mediaItem.toCleanInfo());
                    }
                } else {
                    callback.onProgress1(new Object[]{trashItem.getSummary()});
                    scanItems.add(trashItem);
                    // Type 2048 equals MASK_APP. Every such item is recorded in scanItems, but
                    // only the first one in a scan adds the single AppCacheCleanInfo.
                    if (trashItem.type == 2048) {
                        // 应用缓存只加入一个统一的清理项
                        if (!finished) {
                            pendingCleanItems.add(new AppCacheCleanInfo());
                            finished = true;
                        }
                    } else {
                        pendingCleanItems.add(trashItem.toCleanInfo());
                    }
                }
            }
        }

        @Override
        public void onEnd() {
            // Cleared again so a later scan through the same listener starts fresh.
            finished = false;
            callback.onEnd(new Object[0]);
            LibStatsReporter.getInstance(appContext).reportEvent("endtrashscan", 1);
        }

    }

    /**
     * Runs on the scan thread. It owns the queue of scanner types still to run and the scanner
     * currently pulling items.
     */
    private class ScanHandler extends Handler {
        private static final int TASK_SCAN_START = 1;
        private static final int TASK_SCAN_NEXT = 2;// 执行该类型扫描
        private static final int TASK_SCAN_FINISH = 3;
        private static final int TASK_SCAN_STOP = 4;
        private static final int TASK_BACKGROUND_KILL_CHECK = 5;
        private static final int TASK_CLEAN = 6;
        private static final int TASK_READ_CACHE = 7;
        private static final int TASK_UPDATE_DB = 8;
        /**
         * May hold the same type more than once when tasks overlap. A repeated type reuses the
         * cached scanner, and if that scanner is finished its results are reported at once.
         */
        private LinkedList<Integer> pendingTypes = new LinkedList<>();
        private Scanner scanner;

        ScanHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            boolean willCheckKill;
            int finished;
            switch (msg.what) {
                case TASK_SCAN_START:
                    // A scan is starting, so the pending idle check is cancelled. TASK_SCAN_FINISH
                    // re-arms it when the queue runs dry.
                    if (hasMessages(TASK_BACKGROUND_KILL_CHECK)) {
                        removeMessages(TASK_BACKGROUND_KILL_CHECK);
                    }

                    ScanTask scanTask = (ScanTask) msg.obj;

                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_SCAN_START:" + scanTask.taskId);
                    }

                    List<Integer> scannerNextByType = new ArrayList<>();

                    boolean needInitAppScanner = false;
                    for (int type : scanTask.scanTypes) {
                        if (type == 5) {
                            needInitAppScanner = true;
                        }
                        try {
                            HashSet<ScanTask> tasks = taskSetsByType.get(type);
                            if (tasks == null) {
                                tasks = new HashSet<>();
                                taskSetsByType.put(type, tasks);
                            }

                            scannerNextByType.add(type);

                            if (DEBUG) {
                                if (tasks.contains(scanTask)) {
                                    throw new RuntimeException("add duplicate task");
                                }
                            }

                            // Synchronized because the callback thread copies this set under the
                            // same monitor.
                            synchronized (tasks) {
                                tasks.add(scanTask);
                            }
                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 正在进行的扫描被打断,将其类型放回队列头部以便之后继续
                    if (scanner != null && !scanner.isFinished()) {
                        // Re-queues the interrupted type. scanNext calls prepare on it again when
                        // it comes back round.
                        pendingTypes.add(0, currentScanType);
                    }

                    // With pending [3], type 2 interrupted and a new task of {1,6}, atFront gives
                    // [1,6,2,3] while the default gives [2,3,1,6].
                    if (scanTask.atFront) {
                        pendingTypes.addAll(0, scannerNextByType);// 待扫描类型放入队列头部
                    } else {
                        pendingTypes.addAll(scannerNextByType);// 待扫描类型放入队列尾部
                    }

                    if (needInitAppScanner) {
                        if (DEBUG) {
                            Logger.log("TrashCleanScannerManager",
                                    "contain app cache, so init the AppCacheScanner in arrays.");
                        }
                        // Ensures the AppCacheScanner sits in scanners even before its turn in the
                        // queue, so it exists in the array shared with cleaners.
                        createScanner(5);
                    }
                    scanNext(scanTask.extras);
                    break;
                case TASK_SCAN_NEXT:
                    // After the queue has run dry, scanner is null and any stray step message ends
                    // here.
                    if (scanner == null) {
                        if (DEBUG) {
                            Logger.log("TrashCleanScannerManager",
                                    "Task:TASK_SCAN_NEXT:Current Scanner is null, so break.");
                        }
                        break;
                    }
                    // Pulls one item per message and re-posts itself, so start, stop, clean and
                    // update messages can run between items.
                    TrashItem item = scanner.nextItem();
                    if (item != null) {
                        if (DEBUG) {
                            Logger.log("TrashCleanScannerManager",
                                    "Task:TASK_SCAN_NEXT:" + scanner.getClass()
                                            .getSimpleName() + ":" + item);
                        }

                        // Statistics are gathered only for scanners that opt in through
                        // recordStats.
                        if (scanner.recordStats) {
                            recorder.addItem(item);
                        }
                        callbackHandler.postItem(currentScanType, item);

                        obtainMessage(TASK_SCAN_NEXT, msg.obj).sendToTarget();
                    } else {
                        if (scanner.isFinished()) {
                            if (scanner.recordStats) {
                                recorder.onScannerFinished();
                            }
                            callbackHandler.postFinish(currentScanType);
                            // msg.obj is the bundle from the start request. It travels with every
                            // step so the next scanner can be prepared with it.
                            scanNext((Bundle) msg.obj);
                        } else {
                            obtainMessage(TASK_SCAN_NEXT, msg.obj).sendToTarget();
                        }
                    }
                    break;
                case TASK_SCAN_FINISH:
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_SCAN_FINISH");
                    }
                    // Only the type 2 slot is dropped, so the next request of that type builds a
                    // new scanner, while other slots keep their results.
                    scanners[2] = null;

                    // Re-arms the idle check only if none is pending, so at most one is queued.
                    if (!hasMessages(TASK_BACKGROUND_KILL_CHECK)) {
                        sendEmptyMessageDelayed(TASK_BACKGROUND_KILL_CHECK, 20 * 1000);
                    }
                    break;
                case TASK_SCAN_STOP:
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_SCAN_STOP");
                    }
                    scanTask = (ScanTask) msg.obj;
                    for (int type : scanTask.scanTypes) {
                        try {
                            HashSet<ScanTask> tasks = taskSetsByType.get(type);
                            if (tasks == null) {
                                if (DEBUG) {
                                    Logger.log("TrashCleanScannerManager", "task not found by type");
                                }
                            } else {
                                synchronized (tasks) {
                                    tasks.remove(scanTask);
                                }

                                // An empty set is removed so later items and progress for that
                                // type find no tasks.
                                if (tasks.size() <= 0) {
                                    taskSetsByType.remove(type);
                                }
                            }
                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case TASK_BACKGROUND_KILL_CHECK:
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_BACKGROUND_KILL_CHECK");
                    }

                    // 检查是否有任务未完成
                    willCheckKill = true;
                    // Any entry, even a null placeholder, postpones the shutdown by another 20
                    // seconds.
                    if (runningTasks.isEmpty()) {
                        finished = 1;
                        // 检查是否有扫描器未完成.
                        for (Scanner scanner : scanners) {
                            if (scanner != null && !scanner.isFinished()) {
                                finished = 0;
                                break;
                            }
                        }

                        if (finished == 1) {
                            willCheckKill = false;
                            if (DEBUG) {
                                Logger.log("TrashCleanScannerManager",
                                        "No scanTask is running and all scanner is finished.");
                            }

                            // quit discards queued messages, but the current message still
                            // completes, so the report below runs on this thread after the quit
                            // calls.
                            callbackThread.quit();
                            scanThread.quit();

                            if (DEBUG) {
                                Logger.log("TrashCleanScannerManager", "Stop Process");
                            }
                            if (CleanTimeRecorder.shouldReportAppCache(appContext)) {
                                reportAppCache();
                            }

                            // Clearing the singleton makes the next getInstance build a new
                            // manager instead of reusing threads that have quit.
                            instance = null;
                        }
                    }

                    if (willCheckKill) {
                        // Keeps polling every 20 seconds while work remains.
                        sendEmptyMessageDelayed(TASK_BACKGROUND_KILL_CHECK, 20 * 1000);
                    }
                    break;
                case TASK_CLEAN:
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_CLEAN");
                    }
                    ((InnerTrashCleaner) msg.obj).executeCleanTask(msg.arg1);
                    break;
                case TASK_READ_CACHE:
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Task:TASK_READ_CACHE");
                    }
                    ((CacheReader) msg.obj).dispatch();
                    break;
                case TASK_UPDATE_DB:
                    Pair<UpdateCallback, String> data = (Pair<UpdateCallback, String>) msg.obj;
                    // Passing the result releases the latch in updateDb; the placeholder id is
                    // then removed.
                    data.first.onUpdated(AppDataDbOpenHelper.updateDb(appContext,
                            new File(data.second)));
                    runningTasks.remove(data.first.getTaskName());
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager",
                                "Task:TASK_UPDATE_DB" + " taskName:" + data.first.getTaskName());
                    }
                    break;
                default:
                    if (DEBUG) {
                        throw new RuntimeException("unknown message what=" + msg.what);
                    }
                    break;
            }
        }

        /**
         * Removes the first root that begins the path and lowercases the rest. For example, root
         * "/storage/emulated/0" with "/storage/emulated/0/Android/Data" gives "/android/data". A
         * path matching no root is returned unchanged, with its case kept.
         */
        private String stripPrefix(String originPath, String[] cachePaths) {
            for (String cachePath : cachePaths) {
                if (originPath.startsWith(cachePath)) {
                    originPath = originPath.replace(cachePath, "")
                            .toLowerCase(Locale.ENGLISH);
                    break;
                }
            }
            return originPath;
        }

        /**
         * Reports cached results of types 128 and 64 when there has been no report yet or the last
         * one is more than three days old. For example, a report at noon on day 10 is due again
         * only after noon on day 13.
         */
        private void reportAppCache() {
            String[] paths = cachePaths;
            if (paths != null) {
                boolean shouldReport = false;
                long lastReportTime = CleanTimeRecorder.getLastReportTime(appContext);
                if (lastReportTime == 0) {
                    shouldReport = true;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(lastReportTime);
                    // 距上次上报超过3天才再次上报
                    calendar.add(Calendar.DAY_OF_YEAR, 3);

                    long dueTime = calendar.getTimeInMillis();
                    long currentTime = System.currentTimeMillis();

                    if (currentTime > dueTime) {
                        shouldReport = true;
                    }
                }

                if (shouldReport) {
                    ArrayList scanResult = ScanResultCache.getItemsByTypes(128, 64);
                    if (scanResult != null && scanResult.size() != 0) {
                        Iterator iter = scanResult.iterator();

                        while (iter.hasNext()) {
                            TrashItem storageTrashItem = (TrashItem) iter.next();
                            // Only group entries are reported; each child with a non-zero size
                            // becomes one JSON category entry.
                            if (storageTrashItem instanceof AppTrashItemGroup) {
                                AppTrashItemGroup entry = (AppTrashItemGroup) storageTrashItem;

                                for (AppTrashItem appTrashItem : entry.items) {
                                    if (appTrashItem.size != 0) {
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("", stripPrefix(appTrashItem.path, paths));
                                            json.put("", appTrashItem.size);
                                            LibStatsReporter.getInstance(appContext)
                                                    .addCategory("", json);
                                        } catch (JSONException e) {
                                            if (DEBUG) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The report time is saved only when the cache had entries, so an empty
                        // cache leaves the next check free to report.
                        CleanTimeRecorder.saveReportTime(appContext);
                    }
                }
            }
        }

        /**
         * Takes types from the queue until it finds a scanner that is not yet finished, then
         * starts it and posts the first step. Scanners that are already finished have their
         * results and completion posted straight away. If the queue runs dry, TASK_SCAN_FINISH is
         * sent instead.
         */
        private void scanNext(Bundle bundle) {
            // 与进度回调共用同一把锁,避免读取到正在切换的scanner
            synchronized (lock) {
                Integer type;
                scanner = null;
                while ((type = pendingTypes.poll()) != null) {
                    currentScanType = type;
                    if (currentScanType > 0 && currentScanType < scanners.length) {
                        // An existing timer, from a resumed or repeated type, adds the time since
                        // its last mark; otherwise a new timer starts now.
                        ScanTimer timer = scanTimers.get(type);
                        if (timer == null) {
                            timer = new ScanTimer(SystemClock.elapsedRealtime());
                            scanTimers.put(type, timer);
                        } else {
                            timer.accumulate(SystemClock.elapsedRealtime());
                        }
                    }
                    scanner = createScanner(currentScanType);
                    if (scanner != null) {
                        scanner.prepare(bundle);
                        // 先回调扫描器已有的结果
                        ArrayList<TrashItem> items = scanner.getResults();
                        if (items != null && !items.isEmpty()) {
                            callbackHandler.postItems(currentScanType, items);
                        }

                        // An already finished scanner reports completion at once, so a repeated
                        // request is answered from its held results without scanning again.
                        if (scanner.isFinished()) {
                            callbackHandler.postFinish(currentScanType);
                            scanner = null;
                            if (DEBUG) {
                                Logger.log("TrashCleanScannerManager", "scanNext:mCurScanner.hasFinish().");
                            }
                        } else {
                            break;// 找到未结束的扫描器
                        }
                    } else {
                        if (DEBUG) {
                            Logger.log("TrashCleanScannerManager", "scanNext:mCurScanner is null.");
                        }
                    }
                }

                if (scanner == null) {
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "No Scanner, so end.....");
                    }
                    sendEmptyMessage(TASK_SCAN_FINISH);
                } else {
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "scanNext:Found Scanner=" + scanner);
                    }
                    scanner.start();
                    obtainMessage(TASK_SCAN_NEXT, bundle).sendToTarget();
                }
            }
        }
    }

    /**
     * Bridges updateDb's blocking caller and the scan thread: it returns the result and names the
     * placeholder id to remove.
     */
    private interface UpdateCallback {
        void onUpdated(boolean success);

        String getTaskName();
    }

    /**
     * 保存一次扫描请求的扫描类型、回调及各类型的进度
     */
    private class ScanTask {

        /**
         * Masks test the ORed request: any of the low 8 bits selects types 1 and 6, 0x0700 selects
         * 2, 0x0800 selects 5, 0x1000 selects 3 and 0x2000 selects 7.
         */
        private final int MASK_LOW = 0x00FF;
        private final int MASK_CACHE = 0x0700;
        private final int MASK_APP = 0x0800;
        private final int MASK_MEDIA = 0x1000;
        private final int MASK_SYSTEM = 0x2000;
        private final String taskId;
        private final int taskType;
        public final ScanListener callback;
        final int[] scanTypes;
        final boolean atFront;
        private final int[] progressByType;
        private final int[] countByType;
        private final Bundle extras;

        ScanTask(@NonNull String taskId, @Nullable Bundle extras, boolean atFront, int[] scanTypes
                , @NonNull ScanListener callback) {
            this.taskId = taskId;
            this.callback = callback;
            taskType = 0;
            this.extras = extras;
            this.atFront = atFront;
            this.scanTypes = resolveTypes(scanTypes);
            // Both arrays are indexed by scanner type and sized 8 to match the scanners array.
            progressByType = new int[8];
            countByType = new int[8];
        }

        /**
         * 将请求的类型掩码转换为扫描器类型
         *
         * @param masks int[]
         * @return 扫描器类型,没有匹配时为null
         */
        private int[] resolveTypes(@NonNull int[] masks) {
            // For example, {0x0001, 0x1000} gives 0x1001, which resolves to {1, 6, 3}. A request
            // such as {0x4000} matches no mask and returns null.
            int scanTypeValue = 0x00;
            for (int i = 0; i < masks.length; i++) {
                scanTypeValue |= masks[i];
            }


            List<Integer> scanTypeList = new ArrayList<>();
            if ((scanTypeValue & MASK_LOW) != 0) {
                scanTypeList.add(1);
                scanTypeList.add(6);
            }
            if ((scanTypeValue & MASK_CACHE) != 0) {
                scanTypeList.add(2);
            }
            if ((scanTypeValue & MASK_APP) != 0) {
                scanTypeList.add(5);
            }
            if ((scanTypeValue & MASK_MEDIA) != 0) {
                scanTypeList.add(3);
            }
            if ((scanTypeValue & MASK_SYSTEM) != 0) {
                scanTypeList.add(7);
            }

            int[] types = null;
            if (!scanTypeList.isEmpty()) {
                types = new int[scanTypeList.size()];
                for (int i = 0, size = types.length; i < size; i++) {
                    types[i] = scanTypeList.get(i);
                }
            }
            return types;
        }

        /**
         * Counts items delivered one at a time, so a later batch for the same type can skip them.
         */
        public void onItem(int type, TrashItem trashTypeItem) {
            if (type > 0 && type < scanners.length) {
                countByType[type]++;
                callback.onItem(type, trashTypeItem);
            } else {
                if (DEBUG) {
                    throw new RuntimeException("ScanTask not found type=" + type);
                }
            }
        }

        /**
         * If 3 items were already delivered and the batch holds 5, only indices 3 and 4 are sent.
         * With no prior count, every non-ignored item is sent and the count becomes the batch
         * size. Ignored items still count toward the offset.
         */
        public void onItems(int type, ArrayList<TrashItem> trashTypeItem) {
            if (type > 0 && type < scanners.length) {
                if (countByType[type] > 0) {
                    for (int i = countByType[type], size = trashTypeItem.size(); i < size; i++) {
                        TrashItem item = trashTypeItem.get(i);// 跳过已回调过的项,避免重复
                        if (!item.ignored) {
                            callback.onItem(type, item);
                        }
                    }
                } else {
                    countByType[type] = trashTypeItem.size();
                    for (TrashItem item : trashTypeItem) {
                        if (!item.ignored) {
                            callback.onItem(type, item);
                        }
                    }
                }
            } else {
                if (DEBUG) {
                    throw new RuntimeException("ScanTask not found type=" + type);
                }
            }
        }

        /**
         * @param scanType int 扫描类型
         * @return 该任务的所有扫描类型是否都已完成
         */
        public boolean onTypeFinished(int scanType) {
            // Called once per task each time a type finishes. Only the first call for a type
            // closes its timer, because finishTimer removes it.
            if (scanType > 0 && scanType < scanners.length) {
                progressByType[scanType] = 100;

                finishTimer(scanType);

                boolean finished = true;
                for (int type : scanTypes) {
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "TYPE=" + type + ";progress=" + progressByType[type]);
                    }
                    if (progressByType[type] != 100) {
                        finished = false;
                        break;
                    }
                }

                // When every requested type is at 100, the task leaves runningTasks, the monitor
                // is told, and the listener gets onEnd.
                if (finished) {
                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "Call finish=" + taskId + ";taskType="
                                + taskType);
                    }

                    synchronized (runningTasks) {
                        runningTasks.remove(taskId);
                    }

                    monitor.onTaskFinished();

                    callback.onEnd();
                }
                return finished;
            } else {
                if (DEBUG) {
                    throw new RuntimeException("ScanTask not found type=" + scanType);
                }
            }
            return false;
        }

        /**
         * Per-type progress is capped at 99 so only onTypeFinished sets 100. The task average is
         * clamped to 1 to 99. For example, types {1,6,3} at 99, 40 and 0 give 139 / 3 = 46.
         */
        public void onTypeProgress(int type, int progress, String path) {
            if (type > 0 && type < scanners.length) {
                progressByType[type] = progress >= 100 ? 99 : progress;

                int total = 0;
                for (int tmpType : scanTypes) {
                    total += progressByType[tmpType];
                }

                total /= scanTypes.length;
                if (total < 1) {
                    total = 1;
                } else if (total >= 100) {
                    total = 99;
                }

                callback.onProgress(total, path);
            } else {
                if (DEBUG) {
                    throw new RuntimeException("ScanTask not found type=" + type);
                }
            }
        }
    }

    /**
     * Runs on the callback thread. By what value: 1 delivers start, 2 a single item, 3 a batch of
     * items, 4 the 100 ms progress tick, 5 a stop's onEnd and 6 a finished type.
     */
    private class CallbackHandler extends Handler {
        private final int TYPE_SCAN_START = 1;
        private final int TYPE_SCAN_NEXT = 2;
        private final int TYPE_SCAN_FINISH = 3;
        private final int TYPE_SCAN_STOP = 4;
        private final int TYPE_CHECK_KILL = 5;
        private final int TYPE_CLEAN = 6;
        private final int PROGRESS_DONE = 100;

        CallbackHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_SCAN_START:
                    ScanTask scanTask = (ScanTask) msg.obj;
                    // Any pending tick is removed before one is scheduled, so overlapping scans
                    // keep a single 100 ms tick loop. That loop runs until the thread quits.
                    scanTask.callback.onStart();

                    removeMessages(TYPE_SCAN_STOP);
                    sendEmptyMessageDelayed(TYPE_SCAN_STOP, 100);
                    break;
                case TYPE_SCAN_NEXT:
                    try {
                        int scanType = msg.arg1;
                        TrashItem item = (TrashItem) msg.obj;

                        // The set is copied under its monitor before iterating, because the scan
                        // thread may add or remove tasks at the same time.
                        HashSet<ScanTask> scanTasks = taskSetsByType.get(scanType);
                        if (scanTasks != null) {
                            Set<ScanTask> scanTaskSet = null;
                            synchronized (scanTasks) {
                                scanTaskSet = new HashSet<>(scanTasks);
                            }

                            for (ScanTask task : scanTaskSet) {
                                synchronized (scanTaskSet) {
                                    task.onItem(scanType, item);
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case TYPE_SCAN_FINISH:
                    int scanType = msg.arg1;
                    ArrayList<TrashItem> items = (ArrayList<TrashItem>) msg.obj;
                    // A null or empty batch delivers nothing.
                    if (items != null && !items.isEmpty()) {
                        try {
                            HashSet<ScanTask> scanTasks = taskSetsByType.get(scanType);
                            if (scanTasks != null) {
                                Set<ScanTask> scanTaskSet = null;
                                synchronized (scanTasks) {
                                    scanTaskSet = new HashSet<>(scanTasks);
                                }

                                for (ScanTask task : scanTaskSet) {
                                    synchronized (scanTaskSet) {
                                        task.onItems(scanType, items);
                                    }

                                }
                            }
                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case TYPE_SCAN_STOP:
                    // 定时回调当前扫描器的进度
                    synchronized (lock) {
                        if (currentScanType > 0 && currentScanType < scanners.length) {
                            try {
                                HashSet<ScanTask> scanTasks = taskSetsByType.get(currentScanType);
                                Scanner curScanner = scanners[currentScanType];
                                if (scanTasks != null && curScanner != null) {
                                    int progress = curScanner.getProgress();
                                    String scanPath = curScanner.getCurrentPath();
                                    Set<ScanTask> scanTaskSet = null;
                                    synchronized (scanTasks) {
                                        scanTaskSet = new HashSet<>(scanTasks);
                                    }

                                    for (ScanTask task : scanTaskSet) {
                                        task.onTypeProgress(currentScanType, progress, scanPath);
                                    }
                                }

                            } catch (ClassCastException e) {
                                if (DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        sendEmptyMessageDelayed(TYPE_SCAN_STOP, 100);
                    }
                    break;

                case TYPE_CHECK_KILL:
                    scanTask = (ScanTask) msg.obj;

                    if (DEBUG) {
                        Logger.log("TrashCleanScannerManager", "CALLBACK_STOP:" + scanTask.taskId);
                    }

                    // A stopped task gets its onEnd here, ahead of any messages still queued for
                    // it.
                    scanTask.callback.onEnd();
                    break;
                case TYPE_CLEAN:
                    try {
                        synchronized (lock) {
                            scanType = msg.arg1;

                            HashSet<ScanTask> scanTasks = taskSetsByType.get(scanType);

                            // The type's task set is removed whole, so later items of that type
                            // reach only tasks that register again.
                            taskSetsByType.remove(scanType);

                            if (DEBUG) {
                                Logger.log("TrashCleanScannerManager", "CALLBACK_FINISH:ScanType=" + scanType);
                            }
                            // 设置每个任务中该类型已完成
                            if (scanTasks != null) {
                                Set<ScanTask> scanTaskSet = null;
                                synchronized (scanTasks) {
                                    scanTaskSet = new HashSet<>(scanTasks);
                                }

                                for (ScanTask task : scanTaskSet) {
                                    if (DEBUG) {
                                        Logger.log("TrashCleanScannerManager",
                                                "CALLBACK_FINISH:task=" + task.taskType + "(" + task.taskId + ")");
                                    }
                                    task.onTypeFinished(scanType);
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        if (DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    if (DEBUG) {
                        throw new RuntimeException("unknown message what=" + msg.what);
                    }
                    break;
            }

        }

        /**
         * Placed at the front so onStart runs before items queued for earlier requests.
         */
        void postStart(ScanTask task) {
            sendMessageAtFrontOfQueue(obtainMessage(TYPE_SCAN_START, task));
        }

        /**
         * Items and finish messages both use sendMessage from the scan thread, so a type's items
         * always arrive before its completion.
         */
        void postItem(int scanType, TrashItem item) {
            sendMessage(obtainMessage(TYPE_SCAN_NEXT, scanType, -1, item));
        }

        void postItems(int scanType, ArrayList<TrashItem> items) {
            sendMessage(obtainMessage(TYPE_SCAN_FINISH, scanType, -1, items));
        }

        public void postFinish(int scanType) {
            sendMessage(obtainMessage(TYPE_CLEAN, scanType, -1));
        }

        /**
         * Placed at the front so the stopped listener ends before pending progress or items are
         * delivered.
         */
        public void postStop(ScanTask scanTask) {
            sendMessageAtFrontOfQueue(obtainMessage(TYPE_CHECK_KILL, scanTask));
        }
    }

    /**
     * Accumulates elapsed time in stretches. For example, a timer created at 500 and accumulated
     * at 800 and again at 1500 ends with a total of 1000.
     */
    private class ScanTimer {
        long startTime;
        long totalTime;

        ScanTimer(long elapsedRealtime) {
            startTime = elapsedRealtime;
            totalTime = 0;
        }

        void accumulate(long elapsedRealtime) {
            totalTime += elapsedRealtime - startTime;
            startTime = elapsedRealtime;
        }

        long getTotalTime() {
            return totalTime;
        }
    }

}
