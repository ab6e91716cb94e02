/*
 * Coordinates trash scans and cleanups through a process-wide singleton that owns two
 * HandlerThreads. On the scan thread, ScanHandler drives one TrashScanner at a time from a queue
 * of pending scan types. On the callback thread, CallbackHandler passes items, snapshot lists,
 * progress and finish events to each ScanTask waiting on that type. Callers start named work with
 * startScan, startCleanup or updateDatabase, and each piece is held in the shared tasks map while
 * it runs. TrashListener turns accepted scan items into the shared pendingTrashItems and
 * pendingCleanItems queues, and TrashCleanCallback.getTask later hands those clean tasks to an
 * InnerTrashCleaner one at a time. A periodic check quits both threads and clears the singleton
 * once no task is registered and every cached scanner reports done.
 */
package com.baidu.tvshield.trash;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.x37.trash.cleaninfo.DefaultCleanInfo;
import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.StatsReporter;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.SdCardUtils;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.scan.AppTrashSizer;
import com.baidu.tvshield.x37.trash.scan.MediaTrashScanner;
import com.baidu.tvshield.x37.trash.scan.MemoryTrashScanner;
import com.baidu.tvshield.x37.trash.scan.PackageTrashScanner;
import com.baidu.tvshield.x37.trash.scan.SdcardTrashScanner;
import com.baidu.tvshield.x37.trash.scan.SpecificTrashScanner;
import com.baidu.tvshield.x37.trash.scan.TrashScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread rules: scanners, pendingTypes and the tasksByType map are changed on the scan thread,
 * ScanTask callbacks run on the callback thread, and each type set is locked on itself whenever
 * either thread edits or copies it.
 */
public class TrashScanManager {
    /**
     * When set, unknown scan types and message codes throw instead of being ignored, and debug
     * logging runs.
     */
    private final static boolean DEBUG = EnvConfig.debug;

    /**
     * ScanController handed to InnerTrashCleaner: it forwards start, per-item progress and finish
     * to the caller's Callback, and serves queued clean tasks through getTask.
     */
    private class TrashCleanCallback implements ScanController {
        TrashCleanCallback(Callback callback, String taskName) {
            this.callback = callback;
            this.taskName = taskName;
        }

        private Callback callback;

        /**
         * Key of this cleanup in tasks; finish removes it, and until then startCleanup ignores new
         * requests under the same name.
         */
        private String taskName;

        @Override
        public void start() {
            callback.onBegin();
            StatsReporter.getInstance(context).reportEvent("starttrashclean", 1);
        }

        @Override
        public void update(int percent, int id, int trashType, long size, String path) {
            // The id argument is dropped; only percent, type, size and path reach the caller.
            callback.onProgress1(percent, trashType, size, path);
        }

        @Override
        public void onSizeUpdated(int category, long size) {

        }

        @Override
        public void finish() {
            // Both queues are emptied after a clean, so a later cleanup without a new scan gets a
            // count of zero in startCleanup and getTask returns null at once.
            pendingTrashItems.clear();
            pendingCleanItems.clear();
            callback.onEnd();
            // Freeing the name under the tasks lock lets a new cleanup reuse it and lets the
            // background-kill check see no running work.
            synchronized (tasks) {
                tasks.remove(taskName);
            }
            StatsReporter.getInstance(context).reportEvent("endtrashclean", 1);
        }

        @Override
        public TrashCleanInfo getTask() {
            // LinkedList.poll removes the head, so each clean task is handed out once; null once
            // the queue is empty.
            return pendingCleanItems.poll();
        }

        @Override
        public void setProgress(int percent) {

        }
    }

    /**
     * ResultListener given to each ScanTask: it filters items by the OR of the requested masks,
     * queues accepted items with their clean tasks in the shared lists, and streams each one to
     * the caller as JSON.
     */
    private class TrashListener implements ResultListener {
        /**
         * Union of all requested masks; e.g. masks {0x40, 0x80} give 0xC0, so only items whose
         * trashType has bit 0x40 or 0x80 pass onItem.
         */
        private int mask = 0;

        /**
         * Keeps type 2048 items to a single DefaultCleanInfo per scan; reset in onBegin and
         * onDone.
         */
        private boolean defaultAdded;

        private Callback callback;

        TrashListener(Callback callback, int[] masks) {
            this.callback = callback;
            for (int i = 0; i < masks.length; i++) {
                mask |= masks[i];
            }
        }

        @Override
        public void onBegin() {
            defaultAdded = false;
            // A new scan drops the queues of any earlier scan, so a cleanup only sees the latest
            // results.
            pendingTrashItems.clear();
            pendingCleanItems.clear();
            callback.onBegin();
            StatsReporter.getInstance(context).reportEvent("starttrashscan", 1);
        }

        @Override
        public void onProgress(int percent, String activity) {
            callback.onProgress2(percent, activity);
        }

        /**
         * Only trashType 64 and 128 produce a task: 64 gives createTask(false), and 128 gives
         * createTask(true) only when groupType is 1 and the item is suggested. Any other case
         * returns null, and onItem then leaves the item out of both queues.
         */
        private TrashCleanInfo toCleanItem(AppTrashItem item) {
            TrashCleanInfo info = null;
            switch (item.trashType) {
                case 64: {
                    info = item.createTask(false);
                    break;
                }
                case 128: {
                    if (1 == item.groupType && item.suggested) {
                        info = item.createTask(true);
                    }
                    break;
                }
            }

            return info;
        }

        @Override
        public void onItem(int type, TrashItem item) {
            // An item passes if its trashType shares any bit with the mask; e.g. trashType 128
            // against 0xC0 gives 128, non-zero, so it is kept.
            if ((item.trashType & mask) == 0) {
                return;
            }

            // Groups are flattened: the group's type passed the mask, its children are not
            // re-checked against it, and only toCleanItem decides which children are queued. The
            // group itself is never queued.
            if (item instanceof AppTrashItemGroup) {
                AppTrashItemGroup group = (AppTrashItemGroup) item;
                for (AppTrashItem trash : group.items) {
                    TrashCleanInfo info = toCleanItem(trash);
                    if (info != null) {
                        callback.onProgress1(trash.toJson());
                        pendingTrashItems.add(trash);
                        pendingCleanItems.add(info);
                    }
                }
            } else if (item instanceof AppTrashItem) {
                AppTrashItem trash = (AppTrashItem) item;
                TrashCleanInfo info = toCleanItem(trash);

                if (info != null) {
                    callback.onProgress1(item.toJson());
                    pendingTrashItems.add(item);
                    pendingCleanItems.add(info);
                }
            } else if (item instanceof MediaFolderItem) {
                // Media folders are flattened too; each media item gets its own clean task and the
                // folder is not queued.
                MediaFolderItem folder = (MediaFolderItem) item;
                for (MediaTrashItem trash : folder.mediaItems) {
                    callback.onProgress1(trash.toJson());
                    pendingTrashItems.add(trash);
                    pendingCleanItems.add(trash.createTask());
                }
            } else {
                // Any other item is queued as is, together with its own clean task unless it is of
                // type 2048.
                callback.onProgress1(item.toJson());
                pendingTrashItems.add(item);
                // items of type 2048 share a single default clean task
                if (item.trashType == 2048) {
                    // E.g. three items of type 2048 add three entries to pendingTrashItems but one
                    // DefaultCleanInfo to pendingCleanItems.
                    if (!defaultAdded) {
                        pendingCleanItems.add(new DefaultCleanInfo());
                        defaultAdded = true;
                    }
                } else {
                    pendingCleanItems.add(item.createTask());
                }
            }
        }

        @Override
        public void onDone() {
            defaultAdded = false;
            callback.onEnd();
            StatsReporter.getInstance(context).reportEvent("endtrashscan", 1);
        }
    };

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object; the
     * background-kill check sets it back to null after quitting both threads.
     */
    private static volatile TrashScanManager instance = null;

    /**
     * Application context, so the long-lived singleton does not keep the caller's context.
     */
    private Context context;

    /**
     * Adds up elapsed time for one scan type across its runs: tick adds the time since the
     * previous tick. E.g. created at 1000, ticked at 1500 and then 2300, the total is 1300.
     */
    private class ScanTimer {
        ScanTimer(long tick) {
            lastTick = tick;
            total = 0;
        }

        void tick(long tick) {
            total += tick - lastTick;
            lastTick = tick;
        }

        long getTotal() {
            return total;
        }

        long lastTick;

        long total;
    };

    /**
     * Created lazily in startScan; used only while the current scanner has keepAll set, to record
     * each item and then save.
     */
    private TypeSizeRecorder trashRecorder;

    /**
     * Type of the scanner the scan thread is driving; written in scanNext and read by the progress
     * poll, both under stateLock. It keeps its last value after the queue runs empty.
     */
    private int currentScanType;

    /**
     * Makes scanNext's choice of type and scanner, the progress poll and the finish handler run
     * one at a time across the two threads.
     */
    private final Object stateLock = new Object();

    /**
     * Scanner cache indexed by scan type 1 to 7; index 0 is never filled. createScanner builds
     * each scanner once and later tasks reuse it, so a done scanner only replays its snapshot.
     * Slot 2 is cleared when the scan queue runs empty.
     */
    private final TrashScanner[] scanners = new TrashScanner[8];

    /**
     * Collects per-type scan durations, is handed to the type 7 scanner, and is persisted when a
     * ScanTask finishes.
     */
    private TrashScanInfoReporter sizeStats;

    /**
     * Storage root paths; reportAppCache strips them from reported paths and reports nothing when
     * this is null.
     */
    private String[] excludePrefixes;

    /**
     * Named running work of every kind: a ScanTask, an InnerTrashCleaner, or a null value while a
     * database update or cache read runs. The background-kill check counts any entry as activity,
     * so each entry has to be removed when its work ends.
     */
    private final HashMap<String, Object> tasks = new HashMap<String, Object>();

    private TrashScanManager(Context ctx) {
        context = ctx.getApplicationContext();

        excludePrefixes = SdCardUtils.getStoragePaths(context);

        this.scanThread = new HandlerThread("trash_scan");
        this.scanThread.start();

        this.callbackThread = new HandlerThread("trash_scan_cb");
        this.callbackThread.start();

        // HandlerThread.getLooper waits until each thread's looper exists, so both handlers are
        // bound before the constructor returns.
        this.callbackHandler = new CallbackHandler(callbackThread.getLooper());
        this.scanHandler = new ScanHandler(scanThread.getLooper());

        // Arms the first shutdown check 20 seconds out, so a manager that never gets work stops
        // its threads.
        this.scanHandler.sendEmptyMessageDelayed(ScanHandler.MSG_BACKGROUND_KILL, 20000);

        this.sizeStats = new TrashScanInfoReporter(false);
    }

    /**
     * After the background-kill check clears instance, the next call builds a new manager with new
     * threads.
     */
    public static TrashScanManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TrashScanManager.class) {
                if (instance == null) {
                    instance = new TrashScanManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * One caller's scan request: it maps the requested masks to scan types, keeps per-type
     * progress and item counts, and reports to its listener on the callback thread. It is complete
     * once tryFinish has set every one of its types to 100.
     */
    private final class ScanTask {
        private final String taskName;

        private final int taskType;

        private final Bundle extras;

        /**
         * When true, the task's types go to the head of the scan queue instead of the tail.
         */
        final boolean prepend;

        final int[] types;

        final ResultListener callback;

        /**
         * Indexed by scan type; onProgress caps values at 99, so only tryFinish sets 100.
         */
        private final int[] progress;

        /**
         * Per-type count of items already forwarded singly, which onList uses to skip the part of
         * a snapshot this task has seen.
         */
        private final int[] itemCounts;

        /**
         * A requested mask with any bit in 0xFF selects types 1 and 6, 0x700 selects type 2, 0x800
         * type 5, 0x1000 type 3 and 0x2000 type 7.
         */
        private final int MASK_FILES = 0xFF;

        private final int MASK_MEDIA = 0x700;

        private final int MASK_CACHE = 0x800;

        private final int MASK_MEMORY = 0x1000;

        private final int MASK_SPECIFIC = 0x2000;

        ScanTask(String name, Bundle extras, boolean prepend, int[] masks, ResultListener listener) {
            this.taskName = name;
            this.callback = listener;
            // Always 0 in this constructor; it only appears in debug logs.
            this.taskType = 0;
            this.extras = extras;
            this.prepend = prepend;

            this.types = buildTypes(masks);

            this.progress = new int[8];
            this.itemCounts = new int[8];
        }

        /**
         * The order of the checks sets the scan order within a task: e.g. mask 0x1840 gives types
         * 1, 6, 5, 3. A mask matching none gives an empty array, which the callback-side start
         * ends at once.
         */
        private int[] buildTypes(int[] masks) {
            int mask = 0;
            for (int i = 0; i < masks.length; i++) {
                mask |= masks[i];
            }

            List<Integer> types = new ArrayList<Integer>();

            if ((mask & MASK_FILES) != 0) {
                types.add(1);
                types.add(6);
            }

            if ((mask & MASK_MEDIA) != 0) {
                types.add(2);
            }

            if ((mask & MASK_CACHE) != 0) {
                types.add(5);
            }

            if ((mask & MASK_MEMORY) != 0) {
                types.add(3);
            }

            if ((mask & MASK_SPECIFIC) != 0) {
                types.add(7);
            }

            if (!types.isEmpty()) {
                int[] array = new int[types.size()];
                for (int i = 0, size = array.length; i < size; i++) {
                    array[i] = types.get(i);
                }
                return array;
            }

            return new int[0];
        }

        /**
         * Counts the item before forwarding it, so a later snapshot list for this type starts
         * after the items already sent.
         */
        public void onItem(int type, TrashItem item) {
            if (type > 0 && type < 8) {
                ++itemCounts[type];
                callback.onItem(type, item);
            } else if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + type);
            }
        }

        /**
         * Replays a scanner's snapshot. If n items of this type already came one by one, only
         * entries from index n on are forwarded; e.g. n=3 and a list of 5 forwards indices 3 and
         * 4. Otherwise all go out and n becomes the list size. Selected items are skipped either
         * way.
         */
        public void onList(int type, ArrayList<TrashItem> items) {
            if (type > 0 && type < 8) {
                if (itemCounts[type] > 0) {
                    for (int i = itemCounts[type], size = items.size(); i < size; i++) {
                        TrashItem item = items.get(i);
                        if (item.selected) {
                            continue;
                        }
                        callback.onItem(type, item);
                    }
                } else {
                    itemCounts[type] = items.size();
                    for (TrashItem item : items) {
                        if (item.selected) {
                            continue;
                        }
                        callback.onItem(type, item);
                    }
                }
            } else if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + type);
            }
        }

        /**
         * Marks the type complete and records its scan time, then checks the task's types in order
         * and stops at the first below 100. When all reach 100, the task leaves tasks, stats are
         * saved and onDone fires; only then does it return true.
         */
        public boolean tryFinish(int type) {
            if (type > 0 && type < 8) {
                progress[type] = 100;

                recordTypeTime(type);

                boolean finished = true;

                for (int item : types) {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "TYPE=" + item + ";progress=" + progress[item]);
                    }
                    if (progress[item] != 100) {
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Call finish=" + taskName + ";taskType=" + taskType);
                    }
                    synchronized (tasks) {
                        tasks.remove(taskName);
                    }
                    sizeStats.persistData();
                    callback.onDone();

                    return true;
                }
            } else if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + type);
            }
            return false;
        }

        /**
         * Task percent is the mean of its types' progress, clamped to 1..99. E.g. types {1, 6}
         * where tryFinish set type 1 to 100 and type 6 reports 40: (100 + 40) / 2 gives 70.
         */
        public void onProgress(int type, int progress, String activity) {
            if (type > 0 && type < 8) {
                this.progress[type] = (progress >= 100) ? 99 : progress;

                int percent = 0;
                for (int t : types) {
                    percent += this.progress[t];
                }

                percent /= types.length;

                if (percent < 1) {
                    percent = 1;
                } else if (percent >= 100) {
                    percent = 99;
                }

                callback.onProgress(percent, activity);
            } else if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + type);
            }
        }
    }

    private static final String TAG = "TrashCleanScannerManager";

    private HandlerThread callbackThread;

    private HandlerThread scanThread;

    /**
     * Run on callbackThread
     */
    private class CallbackHandler extends Handler {
        /**
         * Message codes for this handler; they overlap ScanHandler's values, but each handler only
         * reads its own queue.
         */
        private final int MSG_START = 1;

        private final int MSG_ITEM = 2;

        private final int MSG_LIST = 3;

        private final int MSG_PROGRESS = 4;

        private final int MSG_STOP = 5;

        private final int MSG_FINISH = 6;

        private final int PROGRESS_MAX = 100;

        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Tells the listener the scan began and ends a task with no scan types at once.
                // Removing any pending poll before scheduling a new one keeps a single 100 ms
                // progress loop.
                case MSG_START: {
                    ScanTask task = (ScanTask) msg.obj;
                    task.callback.onBegin();
                    if (task.types.length == 0) {
                        synchronized (tasks) {
                            tasks.remove(task.taskName);
                        }
                        task.callback.onDone();
                    }

                    removeMessages(MSG_PROGRESS);
                    sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                }
                break;
                // The Pair carries the item and the tasks that waited on its type when the scan
                // thread posted it; intersecting with the current set also drops tasks stopped or
                // finished since.
                case MSG_ITEM: {
                    try {
                        int type = msg.arg1;
                        Pair<TrashItem, HashSet<ScanTask>> posted = (Pair<TrashItem, HashSet<ScanTask>>) msg.obj;
                        TrashItem item = posted.first;

                        HashSet<ScanTask> set = tasksByType.get(type);
                        if (set != null) {
                            HashSet<ScanTask> dup;
                            synchronized (set) {
                                // Copying under the set's lock lets the loop run without holding
                                // it while the other thread edits the set.
                                dup = new HashSet<ScanTask>(set);
                            }
                            // A task that joined since the item was found has it in its list.
                            dup.retainAll(posted.second);

                            for (ScanTask task : dup) {
                                synchronized (dup) {
                                    task.onItem(type, item);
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
                // Unlike single items, a snapshot list goes to every task registered for the type
                // when it is handled, and ScanTask.onList skips what each task already has. Null
                // or empty lists are ignored.
                case MSG_LIST: {
                    int type = msg.arg1;
                    ArrayList<TrashItem> list = (ArrayList<TrashItem>) msg.obj;

                    if (list != null && !list.isEmpty()) {
                        try {
                            HashSet<ScanTask> set = tasksByType.get(type);
                            if (set != null) {
                                HashSet<ScanTask> dup;
                                synchronized (set) {
                                    dup = new HashSet<ScanTask>(set);
                                }

                                for (ScanTask task : dup) {
                                    synchronized (dup) {
                                        task.onList(type, list);
                                    }
                                }
                            }
                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
                // Reads the running scanner's progress and path under stateLock, so
                // currentScanType and its scanner are read as a pair, and pushes them to each task
                // on that type. It reschedules itself every 100 ms until the thread quits, even
                // when nothing is scanning.
                case MSG_PROGRESS: {
                    synchronized (stateLock) {
                        if (currentScanType > 0 && currentScanType < 8) {
                            try {
                                HashSet<ScanTask> set = tasksByType.get(currentScanType);
                                TrashScanner scanner = scanners[currentScanType];
                                if (set != null && scanner != null) {
                                    int progress = scanner.getProgress();
                                    String activity = scanner.getCurrentPath();

                                    // This local copy hides the tasks field inside the block.
                                    HashSet<ScanTask> tasks;
                                    synchronized (set) {
                                        tasks = new HashSet<ScanTask>(set);
                                    }

                                    for (ScanTask task : tasks) {
                                        task.onProgress(currentScanType, progress, activity);
                                    }
                                }
                            } catch (ClassCastException e) {
                                if (DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        sendEmptyMessageDelayed(MSG_PROGRESS, 100);
                    }
                }
                break;
                // postStop puts this at the front of the queue, ahead of items and finishes
                // already queued; the listener still gets onDone for the stopped task.
                case MSG_STOP: {
                    ScanTask task = (ScanTask) msg.obj;
                    if (DEBUG) {
                        Logger.logDebug(TAG, "CALLBACK_STOP:" + task.taskName);
                    }
                    // items already queued for this thread must not reach the stopped task
                    for (int type : task.types) {
                        HashSet<ScanTask> set = tasksByType.get(type);
                        if (set != null) {
                            synchronized (set) {
                                set.remove(task);
                            }
                        }
                    }
                    task.callback.onDone();
                }
                break;
                // Holding stateLock keeps the progress poll from running while tasks are ended.
                // Each task that was waiting leaves the set and is told this type is done, and
                // tryFinish decides whether the whole task is complete.
                case MSG_FINISH: {
                    try {
                        synchronized (stateLock) {
                            final int type = msg.arg1;

                            HashSet<ScanTask> set = tasksByType.get(type);

                            if (DEBUG) {
                                Logger.logDebug(TAG, "CALLBACK_FINISH:ScanType=" + type);
                            }

                            if (set != null) {
                                HashSet<ScanTask> dup;
                                synchronized (set) {
                                    dup = new HashSet<ScanTask>(set);
                                    // Only the tasks that waited when the scanner finished end
                                    // here. A task started since then stays in the set, which is
                                    // kept, for its own list and finish.
                                    dup.retainAll((HashSet<ScanTask>) msg.obj);
                                    // Tasks removed here get no more progress or lists for this
                                    // type.
                                    set.removeAll(dup);
                                }

                                for (ScanTask task : dup) {
                                    if (DEBUG) {
                                        Logger.logDebug(TAG, "CALLBACK_FINISH:task=" + task.taskType
                                                + "(" + task.taskName + ")");
                                    }
                                    task.tryFinish(type);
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
                default: {
                    if (DEBUG) {
                        throw new RuntimeException("unknown message what=" + msg.what);
                    }
                }
                break;
            }
        }

        /**
         * TrashListener.onBegin clears the shared queues, which is why the start jumps ahead of
         * messages already queued on this thread.
         */
        void postStart(ScanTask task) {
            //the start must be executed at first
            sendMessageAtFrontOfQueue(obtainMessage(MSG_START, task));
        }

        /**
         * Runs on the scan thread; the set of waiting tasks is taken when the item is posted, not
         * when it is handled.
         */
        void postItem(int type, TrashItem item) {
            sendMessage(obtainMessage(MSG_ITEM, type, -1, Pair.create(item, waitingTasks(type))));
        }

        /**
         * No task set is attached, so the list reaches whichever tasks are registered when it is
         * handled.
         */
        void postList(int type, ArrayList<TrashItem> items) {
            sendMessage(obtainMessage(MSG_LIST, type, -1, items));
        }

        /**
         * Like postItem, captures the waiting tasks now, so MSG_FINISH ends only those.
         */
        public void postFinish(int type) {
            sendMessage(obtainMessage(MSG_FINISH, type, -1, waitingTasks(type)));
        }

        /**
         * Runs on the scan thread, which also adds and stops tasks, so an item or finish message
         * carries the tasks waiting on the type at this point.
         */
        private HashSet<ScanTask> waitingTasks(int type) {
            // A type with no set yields an empty set, so the handler's intersection then reaches
            // no task.
            HashSet<ScanTask> waiting = new HashSet<ScanTask>();
            HashSet<ScanTask> set = tasksByType.get(type);
            if (set != null) {
                synchronized (set) {
                    waiting.addAll(set);
                }
            }
            return waiting;
        }

        public void postStop(ScanTask task) {
            //the stop must be executed at first
            sendMessageAtFrontOfQueue(obtainMessage(MSG_STOP, task));
        }
    }

    private CallbackHandler callbackHandler;

    private ScanHandler scanHandler;

    /**
     * Run on scanThread
     */
    private class ScanHandler extends Handler {
        /**
         * MSG_NEXT is re-sent after each getNext, so a scan advances one item per message and
         * starts, stops and cleans can run in between.
         */
        private static final int MSG_START = 1;

        private static final int MSG_NEXT = 2;

        private static final int MSG_FINISH = 3;

        private static final int MSG_STOP = 4;

        private static final int MSG_BACKGROUND_KILL = 5;

        private static final int MSG_CLEAN = 6;

        private static final int MSG_READ_CACHE = 7;

        private static final int MSG_UPDATE_DB = 8;

        ScanHandler(Looper looper) {
            super(looper);
        }

        /**
         * Scan types still to run, touched only on the scan thread; a type can be queued more than
         * once when tasks overlap, and a repeat gets the cached scanner.
         */
        private LinkedList<Integer> pendingTypes = new LinkedList<Integer>();

        /**
         * Scanner that MSG_NEXT drives; null once the queue has run out.
         */
        private TrashScanner currentScanner;

        /**
         * Only the first matching prefix is used, and String.replace removes each occurrence of
         * it; a matching path is lower-cased in the English locale, while a path matching none
         * comes back unchanged, case included.
         */
        private String stripPrefix(String path, String[] excludes) {
            for (String item : excludes) {
                if (path.startsWith(item)) {
                    return path.replace(item, "").toLowerCase(Locale.ENGLISH);
                }
            }

            return path;
        }

        /**
         * Reports at most once per three days: with a stored time t, it only reports when now is
         * past t plus three calendar days, and a stored 0 counts as never reported. Only
         * AppTrashItemGroup children with a non-zero size are reported, and the time is stored
         * only when the cache had entries.
         */
        private void reportAppCache() {
            String[] excludes = excludePrefixes;
            if (excludes == null) {
                return;
            }

            boolean enable = true;

            long oldTime = TrashPrefs.getSizeReportTime(context);
            if (oldTime != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(oldTime);
                calendar.add(Calendar.DAY_OF_YEAR, 3);

                enable = System.currentTimeMillis() > calendar.getTimeInMillis();
            }

            if (enable) {
                ArrayList<TrashItem> cache = TrashScanCache.loadScanInfo(128, 64);
                if (cache != null && cache.size() != 0) {
                    for (TrashItem item : cache) {
                        if (!(item instanceof AppTrashItemGroup)) {
                            continue;
                        }

                        for (AppTrashItem task : ((AppTrashItemGroup) item).items) {
                            if (task.size == 0) {
                                continue;
                            }

                            try {
                                JSONObject data = new JSONObject();
                                data.put("",
                                        stripPrefix(task.filePath, excludes));
                                data.put("", task.size);

                                StatsReporter.getInstance(context).putCategory(
                                        "", data);
                            } catch (JSONException e) {
                                if (DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    TrashPrefs.updateSizeReportTime(context);
                }
            }
        }

        /**
         * Pops types until one has a scanner with work left. For each it starts or resumes the
         * type's timer, gets the cached or new scanner, passes it the extras and replays its
         * snapshot, then posts finish and moves on if it is already done. An empty queue posts
         * MSG_FINISH; otherwise the scanner starts and the first MSG_NEXT is queued.
         */
        private void scanNext(Bundle extras) {
            synchronized (stateLock) {
                currentScanner = null;

                while (true) {
                    Integer type = pendingTypes.poll();
                    if (type == null) {
                        break;
                    }

                    currentScanType = type;

                    if (currentScanType > 0 && currentScanType < 8) {

                        // A type seen again finds its timer and ticks it, so the total counts
                        // everything since the previous tick, including time the type waited in
                        // the queue.
                        ScanTimer timer = timersByType.get(currentScanType);
                        if (timer == null) {
                            timer = new ScanTimer(SystemClock.elapsedRealtime());
                            timersByType.put(type, timer);
                        } else {
                            timer.tick(SystemClock.elapsedRealtime());
                        }
                    }

                    currentScanner = createScanner(currentScanType);

                    //INFO  if null , do not break , continue next ;
                    if (currentScanner == null) {
                        if (DEBUG) {
                            Logger.logDebug(TAG, "scanNext:mCurScanner is null.");
                        }
                        continue;
                    }
                    currentScanner.attachExtraData(extras);

                    //INFO :current scanner is found , then this scanner need to snapshot;
                    ArrayList<TrashItem> snapshot = currentScanner.snapshot();
                    // The snapshot goes out before any new item, so a task that joined a running
                    // or finished scanner first gets what it found so far.
                    if (snapshot != null && !snapshot.isEmpty()) {
                        callbackHandler.postList(currentScanType, snapshot);
                    }

                    // A scanner finished for an earlier task only replays its snapshot and
                    // finishes, without scanning again.
                    if (currentScanner.isDone()) {
                        currentScanner = null;
                        callbackHandler.postFinish(currentScanType);
                        if (DEBUG) {
                            Logger.logDebug(TAG, "scanNext:mCurScanner.hasFinish().");
                        }
                        continue;
                    }

                    break;
                }

                if (currentScanner == null) {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "No Scanner, so end.....");
                    }

                    this.sendEmptyMessage(MSG_FINISH);
                } else {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "scanNext:Found Scanner=" + currentScanner);
                    }

                    //INFO if the current scanner is found, scanner.start();
                    currentScanner.onStart();
                    // The extras travel with each MSG_NEXT so the next scanNext can attach them to
                    // the following scanner.
                    this.obtainMessage(MSG_NEXT, extras).sendToTarget();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Cancels the pending shutdown check, registers the task under each of its types
                // and rebuilds the queue. E.g. with type 1 running and queue [6], a prepend task
                // for [5] gives [5, 1, 6], and a non-prepend one gives [1, 6, 5].
                case MSG_START: {
                    if (hasMessages(MSG_BACKGROUND_KILL)) {
                        removeMessages(MSG_BACKGROUND_KILL);
                    }
                    ScanTask task = (ScanTask) msg.obj;
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_SCAN_START:" + task.taskName);
                    }

                    ArrayList<Integer> added = new ArrayList<Integer>();
                    boolean containAppCache = false;

                    for (int type : task.types) {
                        // INFO {AppCacheScanner}: if the task types contain appcache ,
                        // then this scanner has created in this place;
                        if (5 == type) {
                            containAppCache = true;
                        }
                        try {
                            HashSet<ScanTask> set = tasksByType.get(type);
                            if (set == null) {
                                set = new HashSet<ScanTask>();
                                tasksByType.put(type, set);
                            }

                            // INFO need to scan , put in pending scan types;
                            added.add(type);

                            if (DEBUG) {
                                if (set.contains(task)) {
                                    throw new RuntimeException("add duplicate task");
                                }
                            }

                            synchronized (set) {
                                set.add(task);
                            }

                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // scanNext below clears currentScanner, so a scanner with work left is put
                    // back at the head to resume.
                    if (currentScanner != null && !currentScanner.isDone()) {
                        pendingTypes.add(0, currentScanType);
                    }

                    if (task.prepend) {
                        pendingTypes.addAll(0, added);
                    } else {
                        pendingTypes.addAll(added);
                    }

                    if (containAppCache) {
                        if (DEBUG) {
                            Logger.logDebug(TAG, "contain app cache, so init the AppCacheScanner in arrays.");
                        }
                        // Builds AppCacheScanner now even when type 5 waits behind other types in
                        // the queue.
                        createScanner(5);
                    }

                    scanNext(task.extras);
                }
                break;
                // One item per message: a found item is posted and another MSG_NEXT queued; null
                // from a done scanner posts finish and moves to the next type; null from a scanner
                // still working retries on a new message.
                case MSG_NEXT: {
                    // INFO has found current scanner , then current scanner get next item;
                    if (currentScanner == null) {
                        if (DEBUG) {
                            Logger.logDebug(TAG, "Task:TASK_SCAN_NEXT:Current Scanner is null, so break.");
                        }
                        break;
                    }

                    TrashItem item = currentScanner.getNext();
                    if (item != null) {
                        if (DEBUG) {
                            Logger.logDebug(TAG, "Task:TASK_SCAN_NEXT:"
                                    + currentScanner.getClass().getSimpleName() + ":" + item);
                        }

                        if (currentScanner.keepAll) {
                            trashRecorder.recordItem(item);
                        }

                        callbackHandler.postItem(currentScanType, item);
                        this.obtainMessage(MSG_NEXT, msg.obj).sendToTarget();
                    } else {
                        if (currentScanner.isDone()) {
                            if (currentScanner.keepAll) {
                                trashRecorder.save();
                            }

                            callbackHandler.postFinish(currentScanType);
                            scanNext((Bundle) msg.obj);
                        } else {
                            // might have more in next loop
                            this.obtainMessage(MSG_NEXT, msg.obj).sendToTarget();
                        }
                    }
                }
                break;
                // The queue is empty: dropping the media scanner makes the next media scan build a
                // fresh one, and the 20-second shutdown check is armed unless one is already
                // pending.
                case MSG_FINISH: {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_SCAN_FINISH");
                    }
                    scanners[2] = null;

                    if (!this.hasMessages(MSG_BACKGROUND_KILL)) {
                        this.sendEmptyMessageDelayed(MSG_BACKGROUND_KILL, 20000);
                    }
                }
                break;
                // Unregisters the task on the scan side; the running scanner is not stopped and
                // queued types stay queued.
                case MSG_STOP: {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_SCAN_STOP");
                    }
                    ScanTask task = (ScanTask) msg.obj;

                    for (int type : task.types) {
                        try {
                            HashSet<ScanTask> set = tasksByType.get(type);
                            if (set == null) {
                                if (DEBUG) {
                                    Logger.logDebug(TAG, "task not found by type");
                                }
                            } else {
                                synchronized (set) {
                                    set.remove(task);
                                }

                                // An emptied set is dropped, so the next start for that type
                                // creates a new one.
                                if (set.size() <= 0) {
                                    tasksByType.remove(type);
                                }
                            }
                        } catch (ClassCastException e) {
                            if (DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
                // Shuts down only when tasks is empty and every cached scanner reports done;
                // otherwise it checks again in 20 seconds. On shutdown instance is cleared, so
                // getInstance builds a new manager.
                case MSG_BACKGROUND_KILL: {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_BACKGROUND_KILL_CHECK");
                    }

                    boolean finish = true;
                    if (tasks.isEmpty()) {
                        for (TrashScanner scanner : scanners) {
                            if (scanner != null && !scanner.isDone()) {
                                finish = false;
                                break;
                            }
                        }
                    } else {
                        finish = false;
                    }

                    if (finish) {
                        if (DEBUG) {
                            Logger.logDebug(TAG, "No scanTask is running and all scanner is finished.");
                        }
                        // Looper.quit lets the current message finish, so the size report below
                        // still runs on this thread.
                        callbackThread.quit();
                        scanThread.quit();

                        if (DEBUG) {
                            Logger.logDebug(TAG, "Stop Process");
                        }

                        if (TrashPrefs.isPathSizeReportEnabled(context)) {
                            this.reportAppCache();
                        }

                        instance = null;

                        break;
                    }

                    this.sendEmptyMessageDelayed(MSG_BACKGROUND_KILL, 20000);
                }
                break;
                // Cleaning runs on the scan thread, so it never overlaps a getNext; arg1 is the
                // pending clean count read in startCleanup.
                case MSG_CLEAN: {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_CLEAN");
                    }
                    ((InnerTrashCleaner) msg.obj).executeCleanTask(msg.arg1);
                    break;
                }

                case MSG_READ_CACHE: {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_READ_CACHE");
                    }
                    ((CacheReadTask) msg.obj).readCache();
                    break;
                }

                // The listener releases the caller blocked in updateDatabase, and the null entry
                // it put in tasks is removed here.
                case MSG_UPDATE_DB: {
                    Pair<DbUpdateListener, String> pair = (Pair<DbUpdateListener, String>) msg.obj;

                    pair.first.onResult(
                            AppDataDbOpenHelper.updateDb(context, new File(pair.second)));
                    tasks.remove(pair.first.getName());

                    if (DEBUG) {
                        Logger.logDebug(TAG, "Task:TASK_UPDATE_DB taskName:" + pair.first.getName());
                    }

                    break;
                }
                default: {
                    if (DEBUG) {
                        throw new RuntimeException("unknown message what=" + msg.what);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the cached scanner for a type, or builds and caches one; out-of-range types give
     * null, or throw in debug. Type 6 reads type 1's snapshot, so type 1's scanner has to exist
     * first, which buildTypes ensures by queuing 1 before 6.
     */
    private TrashScanner createScanner(int type) {
        if (type <= 0 || type >= 8) {
            if (DEBUG) {
                throw new RuntimeException("ScanTask not found type=" + type);
            }
            return null;
        }
        TrashScanner scanner = scanners[type];
        if (scanner == null) {
            switch (type) {
                case 1: {
                    String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    scanner = new SdcardTrashScanner(context, new String[]{
                            root
                    });
                    break;
                }
                case 2: {
                    scanner = new MediaTrashScanner(context);
                    break;
                }
                case 3: {
                    scanner = new MemoryTrashScanner(context);
                    break;
                }
                case 4: {
                    String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    scanner = new PackageTrashScanner(context, new String[]{
                            root
                    });
                    break;
                }
                case 5: {
                    scanner = new AppCacheScanner(context);
                    break;
                }
                case 6: {
                    // built from the snapshot of the type 1 scanner
                    scanner = new AppTrashSizer(context, scanners[1].snapshot());
                    break;
                }
                case 7: {
                    scanner = new SpecificTrashScanner(context, new String[]{
                    }, sizeStats);
                    break;
                }
            }
            scanners[type] = scanner;

            if (DEBUG) {
                Logger.logDebug(TAG, "Scanner:" + scanner);
            }
        }
        return scanner;
    }

    /**
     * Registers the task by name, then posts the scan-side and callback-side starts, each at the
     * front of its queue. A second call with the same name replaces the entry, so stopScan reaches
     * only the newest task.
     */
    public void startScan(String taskName, Bundle extras, boolean prepend,
                          int[] type, Callback callback) {
        ScanTask task = new ScanTask(taskName, extras, prepend, type, new TrashListener(callback, type));
        synchronized (tasks) {
            tasks.put(taskName, task);
        }

        // Created before the start message is sent, so the scan thread sees it when it handles
        // that message.
        if (trashRecorder == null) {
            trashRecorder = new TypeSizeRecorder();
        }

        this.scanHandler.sendMessageAtFrontOfQueue(this.scanHandler.obtainMessage(ScanHandler.MSG_START, task));

        callbackHandler.postStart(task);
    }

    /**
     * Only a name mapped to a ScanTask is stopped; a finished task has already left tasks. Both
     * threads get a front-of-queue stop: the scan side unregisters the task, and the callback side
     * does the same and calls onDone.
     */
    void stopScan(String taskName) {
        Object task;
        synchronized (tasks) {
            task = tasks.remove(taskName);
        }

        if (task != null && task instanceof ScanTask) {
            if (DEBUG) {
                Logger.logDebug(TAG, "stopTrashScan:" + taskName);
            }
            ScanTask scanTask = (ScanTask) task;
            this.scanHandler.sendMessageAtFrontOfQueue(this.scanHandler.obtainMessage(ScanHandler.MSG_STOP, scanTask));

            callbackHandler.postStop(scanTask);
        } else if (DEBUG) {
            Logger.logDebug(TAG, "task not found by name");
        }
    }

    /**
     * taskName has to name a cleanup, since the entry is cast to InnerTrashCleaner; cancel runs
     * under the tasks lock and the name is freed at once.
     */
    public void cancelCleanup(String taskName) {
        synchronized (tasks) {
            InnerTrashCleaner cleaner = (InnerTrashCleaner) tasks.get(taskName);
            if (null == cleaner) {
                return;
            }
            cleaner.cancel();
            tasks.remove(taskName);
        }
    }

    /**
     * A request is ignored while a cleanup of the same name is registered. The cleaner gets the
     * shared scanner array and a callback that serves pendingCleanItems, and arg1 carries the
     * queue size at this moment.
     */
    public void startCleanup(String taskName, int category, long cancelTimes,
                             boolean backUpDb, boolean isDeleteDb, Callback callback) {
        InnerTrashCleaner cleaner;
        synchronized (tasks) {
            cleaner = (InnerTrashCleaner) tasks.get(taskName);
            if (cleaner != null) {
                return;
            }

            cleaner = new InnerTrashCleaner(context, scanners, cancelTimes, backUpDb, isDeleteDb, new TrashCleanCallback(callback, taskName));
            tasks.put(taskName, cleaner);
        }

        this.scanHandler.sendMessageAtFrontOfQueue(this.scanHandler.obtainMessage(ScanHandler.MSG_CLEAN, pendingCleanItems.size(), -1, cleaner));
    }

    private interface CacheListener {
        void onProgress(int type, int count);

        void onItem(TrashItem item);

        void onFinish();
    }

    private class CacheReadTask {

        TrashScanManager owner;

        private String taskName;

        private int[] types;

        private CacheListener listener;

        /**
         * Holds the name with a null value in tasks while it replays each type's cached items to
         * the listener, giving the count for each type first, then calls onFinish.
         */
        void readCache() {
            owner.tasks.put(taskName, null);

            ArrayList<TrashItem> cache;

            for (int type : types) {
                cache = TrashScanCache.loadScanInfo(type);

                listener.onProgress(type, cache.size());

                for (TrashItem item : cache) {
                    listener.onItem(item);
                }
            }
            listener.onFinish();

            owner.tasks.remove(taskName);
        }
    }

    /**
     * Filled by TrashListener on the callback thread, taken from by TrashCleanCallback.getTask,
     * and cleared when a scan begins or a clean finishes.
     */
    LinkedList<TrashCleanInfo> pendingCleanItems = new LinkedList<TrashCleanInfo>();

    /**
     * Grows with pendingCleanItems, except that type 2048 items share one default clean task.
     */
    List<TrashItem> pendingTrashItems = new ArrayList<TrashItem>();

    /**
     * Blocks the caller until the scan thread has run the update, so it must not be called on that
     * thread. The name is held in tasks with a null value meanwhile, so the shutdown check waits.
     * An interrupt ends the wait early, restores the flag and returns false unless the result has
     * already arrived.
     */
    public boolean updateDatabase(final String dbName, final String archive) {
        if (DEBUG) {
            Logger.logDebug(TAG, "updateDB:" + dbName + "," + archive);
        }

        tasks.put(dbName, null);

        final CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the anonymous listener can write the result this method returns;
        // the latch makes that write visible here.
        final boolean[] result = new boolean[]{
                false
        };

        DbUpdateListener listener = new DbUpdateListener() {

            @Override
            public void onResult(boolean res) {
                result[0] = res;
                latch.countDown();
            }

            @Override
            public String getName() {
                return dbName;
            }
        };

        scanHandler.obtainMessage(ScanHandler.MSG_UPDATE_DB, new Pair<DbUpdateListener, String>(listener, archive)).sendToTarget();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (DEBUG) {
                Logger.logWarnWithException(TAG, "", e);
            }
        }

        if (DEBUG) {
            Logger.logDebug(TAG, "updateDB: result=" + result[0]);
        }

        return result[0];
    }

    private interface DbUpdateListener {
        void onResult(boolean result);

        String getName();
    }

    /**
     * Called from tryFinish on the callback thread: it ticks the type's timer to now, adds the
     * total to sizeStats and removes the timer. So only the first task to finish a type records a
     * time, e.g. a timer created at 1000 and ticked at 4000 adds 3000.
     */
    private void recordTypeTime(int type) {
        ScanTimer master = timersByType.get(type);
        if (master != null) {

            master.tick(SystemClock.elapsedRealtime());
            long dur = master.getTotal();

            sizeStats.addScanDuration(type, dur);

            timersByType.remove(type);
        }
    }

    /**
     * Keyed by scan type; created or ticked in scanNext on the scan thread and removed in
     * recordTypeTime on the callback thread.
     */
    private final SparseArray<ScanTimer> timersByType = new SparseArray<ScanTimer>();

    /**
     * Scan type to the tasks waiting on it. The map itself changes only on the scan thread, while
     * each set is locked on itself whenever either thread edits or copies it.
     */
    private final SparseArray<HashSet<ScanTask>> tasksByType = new SparseArray<HashSet<ScanTask>>();
}
