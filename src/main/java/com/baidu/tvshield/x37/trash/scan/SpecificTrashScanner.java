/*
 * Runs the rule-based directory scan for each id from TrashUtils.getInstalledAppTypes on a
 * background thread, then lists the files under every matched directory whose type appears in
 * TrashUtils.getTrashTypes. The first nextItem call opens AppDataDbOpenHelper, creates the rule
 * tables and starts the thread. The thread pushes AppTrashItemGroup batches into pendingGroups,
 * and nextItem hands them out one per call. Once the thread has ended and the queue is empty, the
 * next call closes the database, caches the items and sets state 2.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.baidu.tvshield.trash.FileSizeCache;
import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.trash.TrashScanInfoReporter;
import com.baidu.tvshield.trash.TrashUtils;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.database.AppInfoTable.AppInfo;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.database.AppCacheTable;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.database.AppInfoTable;
import com.baidu.tvshield.x37.trash.database.AppScanTable;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SpecificTrashScanner extends AbstractTrashScanner<Integer> {

    /**
     * Per-group counters, reset in analyseGroup and sent through addCount; fileCount includes
     * files over 1024 bytes even when the .mp4 filter drops them.
     */
    private int dirCount;
    private int fileCount;

    /**
     * Types whose matched directories are expanded into file lists; matches of other types are
     * dropped.
     */
    private int[] systemIds;
    private FileSizeCache reportSink;
    private TrashScanInfoReporter statsReporter;

    /**
     * 每次扫描的条目存在buffer中，等待消费
     * */
    private List<AppTrashItemGroup> pendingGroups;
    /**
     * True while the query thread runs: set just before it starts and cleared at the end of its
     * loop; volatile because nextItem reads it on another thread.
     */
    private volatile boolean finished;

    /**
     * Ids handed to the query thread in order, and the divisor for each id's share of progress.
     */
    private int[] appIds;

    public SpecificTrashScanner(Context context, String[] rootPaths, TrashScanInfoReporter reporter) {
        super(context, rootPaths);
        //同步方式队列
        pendingGroups = Collections.synchronizedList(new LinkedList<AppTrashItemGroup>());
        systemIds = TrashUtils.getTrashTypes();
        appIds = TrashUtils.getInstalledAppTypes(context);
        statsReporter = reporter;
        keepAll = false;
        // Enables the 90-second walk limit in scanDirectory.
        checkTimeout = true;
    }

    @Override
    protected long getFileSize(File filePath, int useFlag) {
        // Always -2, so every matched directory becomes an item without being measured and nothing
        // is added to the group total; real sizes come from scanFiles.
        return -2;
    }

    @Override
    protected void attachKey(TrashItem trashItem, Integer param) {
        // The placeholder from scan carries the scanned id.
        trashItem.itemId = param;
    }
    /**
     * 根据条目创建新的分组
     * */
    private AppTrashItemGroup newGroupFrom(AppTrashItem item, int parentId) {
        // The new group's filePath is the matched directory, which scanFiles both walks and strips
        // from each file path.
        AppTrashItemGroup newGroup = new AppTrashItemGroup(8192);
        newGroup.groupId = parentId;
        newGroup.packageName = item.packageName;
        newGroup.fileType = item.fileType;
        newGroup.extraDesc = item.extraDesc;
        newGroup.pathDesc = item.pathDesc;
        newGroup.filePath = item.filePath;
        return newGroup;
    }

    /**
     * 判断包名特征库中的类型是否属于系统垃圾类型
     * */
    private boolean isSystemType(int fileSubType) {
        for (int k : systemIds) {
            if (k == fileSubType) {
                return true;
            }
        }

        return false;
    }

    /**
     * 遍历并查找扫描目录底下的所有文件
     */
    private void scanFiles(AppTrashItemGroup group, File fileTypeNumbers,
            int depth, boolean queryByName, long startTime) {
        // startTime is the analyseGroup start, so this 120-second limit covers all items of one
        // group together, not each walk separately.
        if (SystemClock.elapsedRealtime() - startTime > 120000L) {
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA.AA", "doAnalyse stop by out of analyze time.");
            }
            return;
        }

        if (depth > 30) {
            return;
        }

        final File[] curDirFiles = fileTypeNumbers.listFiles();

        if (curDirFiles == null) {
            return;
        }

        for (final File file : curDirFiles) {
            if (file.isDirectory()) {
                dirCount++;
                //文件夹计数+1，并递归查找
                scanFiles(group, file, depth + 1, queryByName, startTime);
            } else if (file.isFile()) {
                if (file.length() > 1024L) {
                    fileCount++;

                    //生成单独的扫描item条目
                    final AppTrashItem item = new AppTrashItem(8192);
                    item.groupId = group.groupId;
                    item.packageName = group.packageName;
                    item.fileType = group.fileType;
                    item.extraDesc = group.extraDesc;
                    item.pathDesc = group.pathDesc;
                    // Makes the path relative to the group directory, e.g. group "/sdcard/x" and
                    // file "/sdcard/x/a/b.log" give "/a/b.log"; replace removes every occurrence
                    // of that string.
                    item.filePath = file.getAbsolutePath().replace(group.filePath, "");
                    item.size = file.length();
                    item.lastModified = file.lastModified();

                    final boolean fileMatchFilter = !queryByName
                            || file.toString().toLowerCase(Locale.ENGLISH).endsWith(".mp4");

                    if (fileMatchFilter) {
                        group.addItem(item);
                    }

                    //类型处理进行分组，每2000个，做一次提交，即避免一个分组数据过大，做了分批处理
                    if (group.items.size() > 2000) {
                        final AppTrashItemGroup subGroup = new AppTrashItemGroup(
                                8192);

                        subGroup.groupId = group.groupId;
                        subGroup.packageName = group.packageName;
                        subGroup.fileType = group.fileType;
                        subGroup.extraDesc = group.extraDesc;
                        subGroup.pathDesc = group.pathDesc;
                        subGroup.filePath = group.filePath;

                        subGroup.items.addAll(group.items);
                        pendingGroups.add(subGroup);
                        group.items.clear();
                        group.size = 0;
                    }
                }
            }
        }
    }

    /**
     * 针对输入step，在progress的基础上，做了merge后的数值更新
     */
    private void advanceProgress(int step) {
        //累加step进度
        progress = progress + step;
        //进度最多到99%
        if (progress >= 100) {
            // In this class only finishScan sets 100, so 100 marks a finished scan.
            progress = 99;
        }
        if (DEBUG) {
            Logger.logDebug("T_SCN.AA.AA", "updateProgress:" + progress + ": step=" + step);
        }
    }

    /**
     * 分析整个应用的分组数据（根据缓存信息，查找真实存在的分组），再为每个分组，开启独立分析
     */
    private void analyseGroup(AppTrashItemGroup group, int phase2CommitStep) {
        // The 120-second budget starts here and is shared by every item and by each scanFiles
        // call.
        final long startTime = SystemClock.elapsedRealtime();
        final int totalItemSize = group.items.size();
        dirCount = 0;
        fileCount = 0;
        statsReporter.addAnalyse("sub_count", group.groupId, totalItemSize);

        // Each item gets an equal slice of phase2CommitStep, at least 1: a step of 18 over 6 items
        // gives 3 each, while over 40 items 0.45 is raised to 1, giving 40 in total, which
        // advanceProgress caps at 99.
        float recommendStep = (float) phase2CommitStep / totalItemSize;
        if (recommendStep < 1) {
            recommendStep = 1;
        }

        AppTrashItem item;
        AppTrashItemGroup newGroup = null;
        for (int idx = 0; idx < totalItemSize; idx++) {
            //控制扫描，单次最多扫描120s
            if (SystemClock.elapsedRealtime() - startTime <= 120000L) {
                item = group.items.get(idx);
                if (DEBUG) {
                    Logger.logInfo("T_SCN.AA.AA", "item: " + item);
                }

                currentPath = item.filePath;
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA.AA", "Current Progress Desc=" + currentPath);
                }

                //是为了生成AppTrashItemGroup
                if (isSystemType(item.fileType)) {
                    newGroup = newGroupFrom(item, group.groupId);
                    scanFiles(newGroup, new File(newGroup.filePath), 0,
                            item.fileType == 2, startTime);
                } else {
                    newGroup = null;
                }

                //有内容的分组交给上层处理
                if (newGroup != null && newGroup.size > 0) {
                    pendingGroups.add(newGroup);
                    newGroup = null;
                }
            }

            //更新进度参数
            advanceProgress(Math.round(recommendStep));
        }

        statsReporter.addCount(group.groupId, dirCount, fileCount);
    }

    /**
     * 开启独立的线程，分批做条目扫描
     */
    private void startQueryThread(final int[] idList, final int phase1CommitStep,
            final int phase2CommitStep) {
        // Ids are processed in order on this one thread; each adds phase1CommitStep after its rule
        // scan and its analyseGroup share afterwards.
        new Thread() {
            @Override
            public void run() {
                TrashItem trashItem;
                SparseArray<AppInfo> rootAppInfos;
                long ftime;

                for (final int winScope : idList) {
                    ftime = SystemClock.elapsedRealtime();
                    //根据窗口，获取对应的特征库几里，此处因为可能包含多个特征条目，所以获取的是一个组合条目
                    rootAppInfos = groupRules.getById(winScope);
                    //根据窗口，扫描这个组合条目下，所有的搜索规则
                    trashItem = scan(rootAppInfos, winScope);
                    statsReporter.addAnalyse("query_duration",
                            winScope, SystemClock.elapsedRealtime() - ftime);
                    advanceProgress(phase1CommitStep);

                    // scan yields a TrashItem(0) placeholder when nothing matched; anything else
                    // is the merged AppTrashItemGroup from doScanByWinScope.
                    if (trashItem.trashType != 0) {
                        ftime = SystemClock.elapsedRealtime();
                        //从最底层，针对文件，做具体的化分处理
                        analyseGroup((AppTrashItemGroup) trashItem, phase2CommitStep);
                        statsReporter.addAnalyse(
                                "analyse_duration", winScope,
                                SystemClock.elapsedRealtime() - ftime);
                    }
                }
                // Lets nextItem see the end; queued groups are still drained before finishScan
                // runs.
                finished = false;
            }
        }.start();
    }

    /*
     * 指定包名的特征库匹配扫描
     */
    @Override
    public TrashItem nextItem() {
        // Each call returns one queued group, returns null while the thread runs, starts the scan
        // on the first call, or ends it once both thread and queue are done.
        AppTrashItemGroup nextGroup = null;
        //消息消费，有就消费出去，直至消费玩，在重新填充
        if (pendingGroups.size() > 0) {
            nextGroup = pendingGroups.remove(0);
        }
        if (nextGroup != null) {
            addItem(nextGroup);
            return nextGroup;
        }

        //后台线程仍在查询时直接返回
        // A group queued just before the thread ended is handed out by the next call.
        if (finished || pendingGroups.size() > 0) {
            return null;
        }

        //数据初始化处理
        if (database == null) {
            database = new AppDataDbOpenHelper(context);
            // Without the rule tables the scan ends at once with no items.
            if (!database.checkTables()) {
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA.AA", "Table not existed, so end scan appAnalyse!");
                }
                finishScan();
                return null;
            } else {
                groupRules = new AppInfoTable(database,
                        context);
                itemRules = new AppScanTable(database);
                pathRules = new AppCacheTable(database);
                reportSink = FileSizeCache.getInstance();

                //每个ID分配的进度，10%用于查询，90%用于分析
                final float phaseRate = 100f / appIds.length;
                final int phase1CommitStep = Math.round(phaseRate * 0.1f);
                final int phase2CommitStep = Math.round(phaseRate * 0.9f);

                progress = 1;

                // Set before the thread starts, so the next call cannot mistake the still-empty
                // queue for completion.
                finished = true;
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA.AA", "ID is " + Arrays.toString(appIds) + " and try find.");
                }

                startQueryThread(appIds, phase1CommitStep <= 0 ? 1 : phase1CommitStep, phase2CommitStep <= 0 ? 1 : phase2CommitStep);
            }
        } else {
            // Reached only when the thread has ended and the queue is empty.
            finishScan();
            return null;
        }

        return null;
    }

    //主要是数据的清理工作，以及状态机的转换
    private void finishScan() {
        // Every path into here has opened database. Closes it and drops the tables, hands all
        // collected items to TrashScanCache, saves the FileSizeCache if it changed, then sets
        // progress 100 and state 2.
        database.close();
        database = null;
        groupRules = null;
        itemRules = null;
        pathRules = null;

        TrashScanCache.cacheScanResult(items);

        if (reportSink != null) {
            reportSink.persistIfDirty();
            reportSink = null;
        }
        progress = 100;
        state = 2;
        if (DEBUG) {
            Logger.logDebug("T_SCN.AA.AA", "Specific scan finished..");
        }
    }
}
