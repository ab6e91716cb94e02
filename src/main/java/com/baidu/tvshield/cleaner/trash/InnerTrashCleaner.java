/*
 * Applies a stream of clean requests, pulled from a callback, to stored trash lists and to the
 * scanners' in-memory lists, and reports progress after each request. For each request
 * executeCleanTask loads the stored list for the request's trash type once per run. It finds the
 * matching item by path when the request id is -100, or by binary search on id otherwise, then
 * removes it and calls the item's prepare. cleanForInfo then repeats the lookup on the scanner
 * chosen by trash type. Results go to CleanStatistics and to the callback's onCleaned or
 * onProgress. The cancelled flag set by cancel stops the search loops, and the stored lists are
 * saved back once the request stream ends or is cancelled.
 */
package com.baidu.tvshield.cleaner.trash;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.info.AppCacheCleanInfo;
import com.baidu.tvshield.x37.trash.info.AppCleanInfo;
import com.baidu.tvshield.x37.trash.info.CleanInfo;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.scan.Scanner;
import com.baidu.tvshield.x37.trash.stats.CleanTimeRecorder;
import com.baidu.tvshield.x37.trash.stats.CleanerConfig;
import com.baidu.tvshield.x37.trash.stats.Logger;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance serves one run: statistics start in the constructor and finish at the end of
 * executeCleanTask, and nothing here restarts them.
 */
class InnerTrashCleaner {
    private static final boolean debug = CleanerConfig.DEBUG;
    private static final String TAG = "InnerTrashCleaner";

    private Context context;
    /**
     * Scanners indexed by category; cleanForInfo reads slots 1, 2, 3, 5 and 7, so the array must
     * hold at least eight entries once an 8192 request arrives, and any slot may be null.
     */
    private Scanner[] categories;
    private long lastCleanTime;

    private boolean needsUpdate;
    private boolean enabled;

    /**
     * Its callback supplies clean requests through nextInfo and receives progress; the holder
     * itself is passed to each prepare call and is cancelled by cancel().
     */
    private Listeners.ScanListener<CleanCallback> callbackHolder;
    private CleanStatistics statistics;
    /**
     * Set while executeCleanTask runs, so a second call during a run returns at once.
     */
    private boolean cleaning;
    /**
     * Polled by the request loop and the search loops; executeCleanTask clears it on entry, so
     * only a cancel made during a run stops that run through this flag.
     */
    private boolean cancelled;

    /**
     * Outcome handed to the callback's onCleaned: the cleaned item's path and type and the bytes
     * attributed to it; the app cache branch grows size in place while summing.
     */
    private static class CleanResult {
        String path;
        int trashType;
        long size;

        CleanResult(String path, int trashType, long size) {
            super();
            this.path = path;
            this.trashType = trashType;
            this.size = size;
        }
    }

    InnerTrashCleaner(Context context, Scanner[] categories,
                      long lastCleanTime, boolean needsUpdate,
                      boolean enabled, CleanCallback callback) {
        super();
        this.callbackHolder = new Listeners.ScanListener<CleanCallback>(callback);
        this.context = context;
        this.categories = categories;
        this.lastCleanTime = lastCleanTime;
        // True only when the caller asks for it and lastCleanTime does not fall on today, as
        // judged by TimeUtils.isToday.
        this.needsUpdate = needsUpdate && !TimeUtils.isToday(this.lastCleanTime);
        // With enabled false the clean helpers never call prepare and report each matched item as
        // finished.
        this.enabled = enabled;

        this.statistics = new CleanStatistics();
        this.statistics.start();
    }

    /**
     * Loops stop at their next check, but lists already changed stay changed, and executeCleanTask
     * still saves them and calls finish.
     */
    void cancel() {
        if (debug) {
            Logger.d(TAG, "cancelCleaning");
        }
        this.callbackHolder.cancel();
        this.cancelled = true;
    }

    /**
     * 清理App缓存废弃内容
     */
    private boolean cleanAppItem(AppCleanInfo cleanInfo, AppTrashItem item) {
        // An out-of-date info calls the context-free prepare and reports unfinished if the item
        // still has size left afterwards, e.g. 300 bytes before and 100 after gives false. A
        // current info calls prepare with the context and always reports finished.
        boolean finished = true;
        if (this.enabled) {
            if (cleanInfo.outOfDate) {
                item.prepare(this.callbackHolder);
                if (item.size > 0) {
                    finished = false;
                }
            } else {
                item.prepare(this.context, this.callbackHolder);
            }
        }
        return finished;
    }

    /**
     * 清理App缓存废弃内容
     *
     * @param byPath     应用是否按路径清理缓存,否则按应用Id清理
     * @return result[0]表示是否清理, result[1]表示清理是否完确
     */
    private boolean[] cleanAppItemChecked(AppCleanInfo cleanInfo,
                                          AppTrashItem item, boolean byPath) {
        // Without byPath the caller has already matched the child by id, so the match is taken as
        // given; with byPath a path mismatch yields {false, false} and nothing is prepared.
        if (debug) {
            Logger.d(TAG, "AppTrashCleanInfo id=" + cleanInfo.id + ";trash id=" + item.id +
                    "; outOfDate:" + cleanInfo.outOfDate);
        }

        if (byPath) {
            return item.path.equals(cleanInfo.path) ? new boolean[]{true,
                    cleanAppItem(cleanInfo, item)} : new boolean[]{false, false};
        } else {
            return new boolean[]{true, cleanAppItem(cleanInfo, item)};
        }
    }

    /**
     * 清理TrashItem垃圾
     */
    private boolean cleanTrashItem(CleanInfo cleanInfo, TrashItem item,
                                   long[] size, boolean checkPath) {
        // Returns false only for a path mismatch under checkPath, and nothing is prepared then.
        // size[0] gets the item's size from before prepare. With enabled false the path is still
        // compared, but the item and size[0] are not touched.
        boolean finished = true;
        if (!this.enabled) {
            finished = !checkPath || item.path.equals(cleanInfo.path);
        } else {
            if (checkPath) {
                if (item.path.equals(cleanInfo.path)) {
                    size[0] = item.size;
                    item.prepare(this.context, this.callbackHolder);
                } else {
                    finished = false;
                }
            } else {
                size[0] = item.size;
                item.prepare(this.context, this.callbackHolder);
            }
        }
        return finished;
    }

    private int compareWithInfo(TrashItem item, CleanInfo cleanInfo) {
        // Orders by id alone, giving 1, -1 or 0.
        return item.id > cleanInfo.id ? 1 : (item.id < cleanInfo.id ? -1 : 0);
    }

    /**
     * Binary search over items sorted by ascending id, with the comparison negated so a positive
     * midVal means the probed id is smaller and the search moves right. For ids 2, 5, 9 and target
     * 6, the last probe is index 2 (id 9, midVal -1), so it returns -3, meaning insertion point 2.
     * An empty list returns -1, and a cancel ends the search with a negative value that callers
     * treat as a miss.
     */
    private int findIndex(ArrayList<? extends TrashItem> items, CleanInfo cleanInfo) {
        int low = 0;
        int mid = items.size();
        int midVal = -1;
        int high = mid - 1;
        while (low <= high && !cancelled) {
            mid = (low + high) >>> 1;
            midVal = -compareWithInfo(items.get(mid), cleanInfo);

            if (midVal > 0) {
                low = mid + 1;
            } else if (midVal == 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // 有可能搜不到,那么要的是将搜索的key值插入到的位置
        return -mid - (midVal < 0 ? 1 : 2);
    }

    /**
     * Same search and return encoding as the overload above, for copy-on-write child lists.
     */
    private int findIndex(CopyOnWriteArrayList<? extends TrashItem> items, CleanInfo cleanInfo) {
        int low = 0;
        int mid = items.size();
        int midVal = -1;
        int high = mid - 1;
        while (low <= high && !cancelled) {
            mid = (low + high) >>> 1;
            midVal = -compareWithInfo(items.get(mid), cleanInfo);

            if (midVal > 0) {
                low = mid + 1;
            } else if (midVal == 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // 有可能搜不到,那么要的是将搜索的key值插入到的位置
        return -mid - (midVal < 0 ? 1 : 2);
    }

    /**
     * Subtracts the cleaned bytes from the group total, clamping at zero so the size never goes
     * negative, and drops the child only when its clean finished; an unfinished child stays in the
     * group.
     */
    private void reduceGroupItem(AppTrashItemGroup trashItem, int index, boolean cleanSucc,
                                 long cleanSize) {
        trashItem.size -= cleanSize;
        if (trashItem.size < 0) {
            trashItem.size = 0;
        }
        if (cleanSucc) {
            trashItem.items.remove(index);
        }
    }

    /**
     * Searches app groups for the child matching cleanInfo and cleans it; only the first group
     * with a match is touched. size[0] receives the drop in the child's size across prepare, so it
     * is 0 when enabled is false. The matched child is returned even when its clean is unfinished
     * and it stays in the group.
     */
    private TrashItem recycleAppTrash(final long[] size, CleanInfo cleanInfo,
                                      ArrayList<TrashItem> trashItemList, Scanner scanner) {

        if (debug) {
            Logger.d(TAG, "Recycle App Trash");
        }
        AppTrashItem item = null;
        AppTrashItemGroup groupItem = null;
        boolean deleted = false;
        int count = trashItemList.size();
        // count is read once, which holds because the loop breaks right after any removal from
        // trashItemList.
        for (int i = 0; i < count && !cancelled; i++) {
            TrashItem trashItem = trashItemList.get(i);
            // Only types 128 and 64 are searched, and the cast below expects items of these types
            // to be AppTrashItemGroup.
            if (128 == trashItem.type ||
                    64 == trashItem.type) {
                deleted = false;
                groupItem = (AppTrashItemGroup) trashItem;
                // Id -100 marks a request matched by path, so children are scanned linearly; any
                // other id is found by binary search on the id-sorted children.
                if (-100 == cleanInfo.id) {
                    int trashCount = groupItem.items.size();
                    for (int j = 0; j < trashCount; j++) {
                        if (cancelled) {
                            break;
                        }
                        if (debug) {
                            Logger.d(TAG, "group=" + groupItem.id);
                        }
                        AppTrashItem appTrashItem = groupItem.items.get(j);
                        final long before = appTrashItem.size;
                        boolean[] result = cleanAppItemChecked((AppCleanInfo)cleanInfo, appTrashItem, true);
                        if (result[0]) {
                            deleted = true;
                            item = appTrashItem;
                            // E.g. a child of 500 bytes that drops to 120 after prepare records
                            // 380, and the group shrinks by 380.
                            size[0] = before - appTrashItem.size;
                            reduceGroupItem(groupItem, j, result[1], size[0]);
                            break;
                        }
                    }
                } else {
                    // A miss leaves deleted false, so the outer loop moves on to the next group.
                    int index = findIndex(groupItem.items, cleanInfo);

                    if (debug) {
                        Logger.d(TAG, "search group with index=" + index + ",group id=" + groupItem.id);
                    }
                    if (index >= 0) {
                        AppTrashItem appTrashItem = groupItem.items.get(index);
                        final long before = appTrashItem.size;
                        boolean[] result = cleanAppItemChecked((AppCleanInfo) cleanInfo, appTrashItem, false);
                        if (result[0]) {
                            deleted = true;
                            item = appTrashItem;
                            size[0] = before - appTrashItem.size;
                            reduceGroupItem(groupItem, index, result[1], size[0]);
                        }
                    }
                }

                if (deleted) {
                    if (debug) {
                        Logger.d(TAG, "Clean group matched, is group empty=" + groupItem.items.isEmpty());
                    }
                    // The group is removed and reported to the scanner only once its last child is
                    // gone; stored lists are searched with a null scanner, so nothing is reported
                    // for them.
                    if (groupItem.items.isEmpty()) {
                        trashItemList.remove(i);
                        if (scanner != null) {
                            scanner.onItemCleaned(trashItem);
                        }
                    }
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Unlike reduceGroupItem, always removes the child, then lowers the folder size by cleanSize,
     * clamped at zero.
     */
    private void reduceMediaFolder(MediaFolderItem folderItem, long cleanSize, int index) {

        folderItem.mediaItems.remove(index);
        folderItem.size -= cleanSize;
        if (folderItem.size < 0) {
            folderItem.size = 0;
        }
    }

    /**
     * Same pattern as recycleAppTrash over media folders of types 1024 and 512, but a matched
     * child is always removed. size[0] is the child's size read before prepare, and stays 0 when
     * enabled is false.
     */
    private TrashItem recycleMediaTrash(final long[] size, CleanInfo cleanInfo,
                                        ArrayList<TrashItem> trashItemList, Scanner scanner) {
        if (debug) {
            Logger.d(TAG, "Recycle Media Trash --> cleanInfo trashType: " +
                    cleanInfo.trashType + ", trashItem: " + cleanInfo.target);
        }
        MediaTrashItem item = null;
        MediaFolderItem folderItem = null;
        boolean deleted = false;
        int count = trashItemList.size();
        for (int i = 0; i < count && !cancelled; i++) {
            TrashItem trashItem = trashItemList.get(i);
            if (1024 == trashItem.type ||
                    512 == trashItem.type) {
                deleted = false;
                folderItem = (MediaFolderItem) trashItem;
                if (-100 == cleanInfo.id) {
                    MediaTrashItem mediaTrashItem;
                    int itemCount = folderItem.mediaItems.size();
                    for (int j = 0; j < itemCount; j++) {
                        if (cancelled) {
                            break;
                        }
                        mediaTrashItem = folderItem.mediaItems.get(j);
                        if (debug) {
                            Logger.d(TAG, "mediaTrashItem:" + mediaTrashItem.id);
                        }
                        // With checkPath true this returns true only on a path match, so
                        // non-matching children are skipped, and a folder without a match leads to
                        // the next folder.
                        if (cleanTrashItem(cleanInfo, mediaTrashItem, size, true)) {
                            deleted = true;
                            item = mediaTrashItem;
                            reduceMediaFolder(folderItem, size[0], j);
                            if (debug) {
                                Logger.d(TAG, "Clean mediaFolder matched:" + folderItem.id);
                            }
                            break;
                        }
                    }
                } else {
                    int index = findIndex(folderItem.mediaItems, cleanInfo);
                    if (debug) {
                        Logger.d(TAG, "search index=" + index + ", folderId=" + folderItem.id);
                    }
                    if (index >= 0) {
                        item = folderItem.mediaItems.get(index);
                        // The return is ignored because without checkPath it cannot report a
                        // mismatch; the id search has already chosen the child.
                        cleanTrashItem(cleanInfo, item, size, false);
                        reduceMediaFolder(folderItem, size[0], index);
                        deleted = true;
                    }
                }

                if (deleted) {
                    if (folderItem.mediaItems.isEmpty()) {
                        trashItemList.remove(i);

                        if (scanner != null) {
                            scanner.onItemCleaned(trashItem);
                        }

                    }
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Handles type 8192 groups by id lookup only, with no path branch for -100. No prepare is
     * called: the child is removed, its size goes out through size[0], and the group's own size is
     * left unchanged.
     */
    private TrashItem recycleAppSpecialTrash(final long[] size, CleanInfo cleanInfo,
                                             ArrayList<TrashItem> trashItemList, Scanner scanner) {
        if (debug) {
            Logger.d(TAG, "Recycle App Special Trash");
        }
        TrashItem item = null;
        AppTrashItemGroup groupItem = null;
        TrashItem trashItem = null;
        boolean deleted = false;
        for (int i = 0, count = trashItemList.size(); i < count && !cancelled; i++) {
            trashItem = trashItemList.get(i);

            if (8192 == trashItem.type) {
                deleted = false;
                groupItem = (AppTrashItemGroup) trashItem;
                int index = findIndex(groupItem.items, cleanInfo);
                if (debug) {
                    Logger.d(TAG, "search index=" + index + ", groupId=" + groupItem.id);
                }
                if (index >= 0) {
                    item = groupItem.items.get(index);
                    size[0] = item.size;
                    groupItem.items.remove(index);
                    deleted = true;
                }

                if (deleted) {
                    if (groupItem.items.isEmpty()) {
                        trashItemList.remove(i);

                        if (scanner != null) {
                            scanner.onItemCleaned(trashItem);
                        }
                    }
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Treats trashItemList itself as the items. Matching is by path for id -100, otherwise by
     * binary search, which needs the list sorted by ascending id. The match is removed and
     * reported to the scanner.
     */
    private TrashItem recycleOtherTrash(final long[] size, CleanInfo cleanInfo,
                                        ArrayList<TrashItem> trashItemList, Scanner scanner) {
        if (debug) {
            Logger.d(TAG, "Recycle Other Trash");
        }
        if (-100 == cleanInfo.id) {
            for (int i = 0, count = trashItemList.size(); i < count; i++) {
                if (cancelled) {
                    break;
                }
                TrashItem trashItem = trashItemList.get(i);
                if (debug) {
                    Logger.d(TAG, "TrashItem:" + trashItem.id + ":" + trashItem.name);
                }
                // With enabled false cleanTrashItem still matches by path, so the item is removed
                // even though nothing was prepared and size[0] stays 0.
                if (cleanTrashItem(cleanInfo, trashItem, size, true)) {
                    trashItemList.remove(i);
                    if (scanner != null) {
                        scanner.onItemCleaned(trashItem);
                    }
                    return trashItem;
                }
            }
        } else {
            int index = findIndex(trashItemList, cleanInfo);
            if (debug) {
                Logger.d(TAG, "search index=" + index + ", cleanInfo id=" + cleanInfo.id);
            }
            if (index >= 0) {
                TrashItem item = trashItemList.get(index);
                cleanTrashItem(cleanInfo, item, size, false);
                trashItemList.remove(index);
                if (scanner != null) {
                    scanner.onItemCleaned(item);
                }
                return item;
            }
        }
        return null;
    }

    /**
     * Repeats the lookup on one scanner's in-memory items, chosen by trash type. Type 256 shares
     * slot 2 with the media types, but since it is neither 512 nor 1024 it reaches
     * recycleOtherTrash in cleanFromList unless the info is an AppCleanInfo.
     */
    private CleanResult cleanForInfo(CleanInfo info, boolean collectStatistics) {
        Scanner scanner = null;
        switch (info.trashType) {
            // An app cache request empties scanner slot 5 wholesale and yields no result.
            case 2048:
                final Scanner cacheScanner = this.categories[5];
                if (cacheScanner != null) {
                    cacheScanner.clear();
                }
                return null; // 此处结束,因为不需查到具体item
            case 8192:
                scanner = this.categories[7];
                break;
            case 256:
            case 512:
            case 1024:
                scanner = this.categories[2];
                break;
            case 4096:
                scanner = this.categories[3];
                break;
            default:
                scanner = this.categories[1];
                break;
        }

        CleanResult result = null;
        // A null slot or a scanner with no item list leaves the result null, which the caller
        // treats as nothing cleaned in this pass.
        if (scanner != null) {
            ArrayList<TrashItem> trashItemList = scanner.getItems();
            if (trashItemList != null) {
                result = cleanFromList(info, trashItemList, scanner, collectStatistics);
            }
        }
        return result;
    }

    /**
     * Any AppCleanInfo goes to the app group search whatever its trashType, then come the media
     * types, then 8192, and everything else goes to the flat-list search. size is a fresh one-slot
     * array filled by the recyclers; an unmatched request yields null, and a matched one carries
     * the item's path and type with size[0].
     */
    private CleanResult cleanFromList(CleanInfo info,
                                      ArrayList<TrashItem> trashItemList, Scanner scanner, boolean collectStatistics) {
        final long[] size = new long[1];
        TrashItem item = null;
        if (info instanceof AppCleanInfo) {
            item = recycleAppTrash(size, info, trashItemList, scanner);
        } else if (1024 == info.trashType ||
                512 == info.trashType) {
            item = recycleMediaTrash(size, info, trashItemList, scanner);
        } else if (8192 == info.trashType) {
            item = recycleAppSpecialTrash(size, info, trashItemList, scanner);
        } else {
            item = recycleOtherTrash(size, info, trashItemList, scanner);
        }

        CleanResult result = null;
        if (item != null) {
            if (collectStatistics) {
                statistics.add(item, size[0]);
            }
            result = new CleanResult(item.path, item.type, size[0]);
        }
        return result;
    }

    /**
     * Drains the callback's requests until nextInfo returns null or cancel is called. Then it
     * saves every stored list touched, calls finish and, if any request had type 4096, records the
     * current time with CleanTimeRecorder.
     */
    void executeCleanTask(int totalTrashCount) {
        if (this.cleaning || this.callbackHolder == null) {
            return;
        }
        this.cleaning = true;
        this.cancelled = false;
        this.callbackHolder.callback.reset();
        if (debug) {
            Logger.d(TAG, "executeCleanTask");
        }
        float progress = 0;
        CleanInfo cleanInfo = null;
        CleanResult cleanResult = null;
        // Keeps one stored list per trash type, so repeated requests of a type search and remove
        // from the same list, which saveAll writes back at the end.
        SparseArray<ArrayList<TrashItem>> trashCache = new SparseArray<ArrayList<TrashItem>>();
        // Each request advances progress by this share: with totalTrashCount 4 it is 25, and with
        // 3 the first step reports 33 after the int cast. A count of 0 makes the share infinite,
        // which the clamp caps at 100 on the first request.
        float per = 100f / totalTrashCount;
        // Turns false at the first request of type 4096; only then is the clean time recorded
        // after the loop.
        boolean todayCleaned = true;

        // 逐条取出待清理的信息进行清理,并回调进度
        while ((cleanInfo = this.callbackHolder.callback.nextInfo()) != null
                && !cancelled) {
            if (todayCleaned
                    && 4096 == cleanInfo.trashType) {
                todayCleaned = false;
            }
            if (debug) {
                Logger.d(TAG, "CleanInfo=" + cleanInfo);
            }

            cleanResult = null;

            // App cache requests skip item lookup: the reported size is the sum of the stored 2048
            // items, taken before AppCacheScanner.clear empties the cache and removeTypes drops
            // them from the store.
            if (cleanInfo instanceof AppCacheCleanInfo) {
                if (debug) {
                    Logger.d(TAG, "Execute clean app cache.");
                }

                cleanResult = new CleanResult("", 2048, 0);
                final ArrayList<TrashItem> items = TrashItemStore.getItems(2048);
                for (TrashItem item : items) {
                    cleanResult.size += item.size;
                }
                AppCacheScanner.clear(context);
                TrashItemStore.removeTypes(new int[]{2048});
                // Counted with size 0 in the statistics, although the callback receives the summed
                // size.
                statistics.add(2048, 0);
            } else {
                if (debug) {
                    Logger.d(TAG, "Execute clean trash. trash type =" + cleanInfo.trashType);
                }
                ArrayList<TrashItem> trashItemList = trashCache.get(cleanInfo.trashType);
                if (trashItemList == null) {
                    trashItemList = TrashItemStore.getItems(cleanInfo.trashType);
                    trashCache.put(cleanInfo.trashType, trashItemList);
                }
                if (debug) {
                    Logger.d(TAG, "trashItemList=" + trashItemList.size());
                }
                // No scanner is passed, so cleaning from a stored list never triggers
                // onItemCleaned.
                cleanResult = cleanFromList(cleanInfo, trashItemList, null, true);
            }

            progress += per;
            if (progress > 100) {
                progress = 100;
            }

            // Find mock clean result
            final boolean mock = cleanResult == null;
            // The scanner pass always runs, so the in-memory lists drop the same item. It records
            // statistics and supplies the result only when the stored pass found nothing, so each
            // request is counted once.
            final CleanResult mockCleanResult = cleanForInfo(cleanInfo, mock);
            cleanResult = cleanResult == null ? mockCleanResult : cleanResult;

            if (cleanResult != null) {
                if (debug) {
                    Logger.d(TAG, "onTrashCleaned: id=" + cleanInfo.id
                            + ",trashType=" + cleanResult.trashType + ",size=" + cleanResult.size
                            + ",path=" + cleanResult.path);
                }
                // progress is truncated to int for the callback.
                this.callbackHolder.callback.onCleaned((int) progress, cleanInfo.id, cleanResult.trashType,
                        cleanResult.size, cleanResult.path);
            } else {
                if (debug) {
                    Logger.d(TAG, "onTrashUnCleaned: progress=" + progress);
                }
                // Requests matched in neither pass still advance progress.
                this.callbackHolder.callback.onProgress((int) progress);
            }
        }
        // Also reached after a cancel, so partial work is counted, saved and finished.
        statistics.finish();

        TrashItemStore.saveAll(trashCache);

        this.callbackHolder.callback.finish();
        this.cleaning = false;
        if (!todayCleaned) {
            CleanTimeRecorder.record(this.context, System.currentTimeMillis());
        }
    }
}
