/*
 * Cleans trash items one at a time as a listener hands them over, and keeps two copies of scan
 * results in step: the lists persisted by TrashScanCache and the in-memory results held by the
 * scanners. executeCleanTask takes each TrashItemInfo from the listener. It cleans the matching
 * entry from the cached list for its type, then removes the same entry from the scanner's results
 * through cleanByType, and reports progress and freed bytes back to the listener. cleanFromList
 * picks a recycle method by info class and trash type, and each of these finds at most one item,
 * either by binary search on id or, when the info id is -100, by a linear scan comparing file
 * paths. Per-type size totals live in a TypeSizeRecorder that the constructor loads and the task
 * saves when it ends, and cancelCleaning stops the loops early.
 */
package com.baidu.tvshield.cleanup.trash;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.info.AppCacheItemInfo;
import com.baidu.tvshield.x37.trash.info.AppTrashItemInfo;
import com.baidu.tvshield.x37.trash.info.TrashItemInfo;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.scan.BaseTrashScanner;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.util.Preferences;

import java.util.ArrayList;

class InnerTrashCleaner {

    private static final boolean debug = Config.DEBUG;

    private static final String TAG = "InnerTrashCleaner";

    /**
     * cancelCleaning writes this flag, and every loop and the binary search poll it; volatile lets
     * a write from another thread reach the running loops.
     */
    private volatile boolean cancelled;

    private TrashCleanGuard.ListenerHolder<TrashCleanListener> listenerHolder;

    private Context context;

    /**
     * Scanner slots read by cleanByType at indexes 1, 2, 3, 5 and 7, so a type-8192 info needs an
     * array of length at least 8; null slots are skipped.
     */
    private BaseTrashScanner[] trashSources;

    private TypeSizeRecorder stats;

    private long sizeThreshold;

    private boolean shouldScan;

    /**
     * When false, no files are deleted, yet matched items still leave the lists and are reported,
     * with a size of 0 for app, media and flat-list items.
     */
    private boolean enabled;

    /**
     * Set for the length of executeCleanTask, so a second call made during a run returns at once.
     */
    private boolean running;

    InnerTrashCleaner(Context context, BaseTrashScanner[] sources, long sizeThreshold, boolean
            shouldScan, boolean enabled, TrashCleanListener listener) {
        this.listenerHolder = new TrashCleanGuard.ListenerHolder<TrashCleanListener>(listener);
        this.context = context;
        this.trashSources = sources;
        this.sizeThreshold = sizeThreshold;
        // Scanning is forced off when the given size already exceeds CacheSizer's threshold; with
        // a threshold of 100, a size of 101 gives false, while 100 keeps the caller's flag.
        this.shouldScan = shouldScan && !TrashHelper.isOverThreshold(this.sizeThreshold);
        this.enabled = enabled;
        this.stats = new TypeSizeRecorder();
        // Loads the saved per-type sizes; executeCleanTask saves them back after its loop.
        this.stats.recoverSizes();
    }

    /**
     * executeCleanTask clears the flag when it starts, so only a call made during a run stops that
     * run's loop.
     */
    void cancelCleaning() {
        if (debug) {
            Logger.log(TAG, "cancelCleaning");
        }
        this.listenerHolder.cancel();
        cancelled = true;
    }

    /**
     * Path, trash type and freed byte count of one cleaned item, passed on to onTrashCleaned.
     */
    private static class CleanResult {
        String path;

        int trashType;

        long size;

        CleanResult(String path, int trashType, long size) {
            this.path = path;
            this.trashType = trashType;
            this.size = size;
        }
    }

    /**
     * Returns whether the item may leave its group. An out-of-date info cleans only the item's
     * files, and the item stays unless its size falls to 0 or below; otherwise clean is called and
     * the item may always go. When disabled, nothing is cleaned and the result is true.
     */
    private boolean cleanAppItem(AppTrashItemInfo cleanInfo, AppTrashItem trashItem) {
        boolean isItemDeletable = true;
        if (enabled) {
            if (cleanInfo.outOfDate) {
                trashItem.cleanFiles(listenerHolder);
                isItemDeletable = trashItem.size <= 0;
            } else {
                trashItem.clean(context, listenerHolder);
            }
        }
        return isItemDeletable;
    }

    /**
     * result[0] tells whether the item matched and result[1] whether it may leave its group. In
     * strict mode a match needs equal paths, and a mismatch leaves result[1] false; in non-strict
     * mode the item always matches.
     */
    private boolean[] tryCleanApp(AppTrashItemInfo cleanInfo, AppTrashItem appTrashItem,
                                  boolean strictly) {
        if (debug) {
            Logger.log(TAG, "AppTrashCleanInfo id=" + cleanInfo.id + ";trash id=" +
                    appTrashItem.id + "; outOfDate:" + cleanInfo.outOfDate);
        }
        boolean[] result = new boolean[2];
        if (strictly) {
            if (appTrashItem.filePath.equals(cleanInfo.path)) {
                result[0] = true;
                result[1] = cleanAppItem(cleanInfo, appTrashItem);
            } else {
                result[0] = false;
            }
        } else {
            result[0] = true;
            result[1] = cleanAppItem(cleanInfo, appTrashItem);
        }
        return result;
    }

    /**
     * sizeResult[0] gets the item's size before cleaning. Returns false only on a strict path
     * mismatch. When disabled, it still compares the path and leaves sizeResult untouched.
     */
    private boolean cleanItem(TrashItemInfo cleanInfo, TrashItem trashItem, long[] sizeResult, boolean strictly) {
        boolean isItemDeletable = true;
        if (!enabled) {
            isItemDeletable = !strictly || trashItem.filePath.equals(cleanInfo.path);
        } else {
            if (strictly) {
                if (trashItem.filePath.equals(cleanInfo.path)) {
                    sizeResult[0] = trashItem.size;
                    trashItem.clean(context, listenerHolder);
                } else {
                    isItemDeletable = false;
                }
            } else {
                sizeResult[0] = trashItem.size;
                trashItem.clean(context, listenerHolder);
            }
        }
        return isItemDeletable;
    }

    /**
     * Orders by id alone, so every list given to binarySearchIndex must be sorted by ascending id.
     */
    private int compareWithInfo(TrashItem trashItem, TrashItemInfo cleanInfo) {
        return trashItem.id > cleanInfo.id ? 1 : (trashItem.id < cleanInfo.id ? -1 : 0);
    }

    /**
     * Returns the index of the item with the info's id, or -(insertion point) - 1. With ids 10,
     * 20, 30: target 25 ends with mid 2 and a last result of -1, giving -2 - 1 = -3; target 35
     * ends with mid 2 and a positive result, giving -2 - 2 = -4. An empty list gives -1, and a
     * cancelled search always returns a negative value, so callers treat it as not found.
     */
    private int binarySearchIndex(ArrayList<? extends TrashItem> itemList, TrashItemInfo cleanInfo) {
        int low = 0;
        int mid = itemList.size();
        int high = mid - 1;
        int result = -1;

        while (low <= high && !cancelled) {
            mid = (low + high) >>> 1;

            result = compareWithInfo(itemList.get(mid), cleanInfo);
            // Negated so that a positive value means the middle id is below the target and the
            // search moves right.
            result = -result;
            if (result > 0) {
                low = mid + 1;
            } else if (result == 0) {
                return mid; // key found
            } else {
                high = mid - 1;
            }
        }
        return -mid - (result < 0 ? 1 : 2);  // key not found.
    }

    /**
     * The group size is clamped at 0 in every case, but the item is dropped only when deletable,
     * so a partly cleaned out-of-date item keeps its slot.
     */
    private void deductGroupSize(AppTrashItemGroup appTrashGroup, int removedIndex, boolean
            isItemDeletable, long cleanSize) {
        appTrashGroup.size -= cleanSize;
        if (appTrashGroup.size < 0) {
            appTrashGroup.size = 0;
        }
        if (isItemDeletable) {
            appTrashGroup.items.remove(removedIndex);
        }
    }

    /**
     * Always removes the item, whatever the clean outcome, unlike deductGroupSize.
     */
    private void deductFolderSize(MediaFolderItem mediaFolderGroup, long cleanSize, int
            removedIndex) {
        mediaFolderGroup.mediaItems.remove(removedIndex);
        mediaFolderGroup.size -= cleanSize;
        if (mediaFolderGroup.size < 0) {
            mediaFolderGroup.size = 0;
        }
    }

    /**
     * Tries groups of types 128 and 64 in list order and cleans at most one item; the first group
     * that yields a match ends the scan. A group left empty is removed from the list and passed to
     * the scanner's markSelected.
     */
    private TrashItem recycleAppTrash(long[] sizeResult, TrashItemInfo cleanInfo,
                                      ArrayList<TrashItem> trashItemList, BaseTrashScanner
                                              trashSource) {
        if (debug) {
            Logger.log(TAG, "Recycle App Trash");
        }
        int size = trashItemList.size();
        TrashItem cleanedItem = null;
        boolean isItemCleaned = false;
        for (int i = 0; i < size && !cancelled; i++) {
            TrashItem trashItem = trashItemList.get(i);
            if (128 == trashItem.trashType ||
                    64 == trashItem.trashType) {
                AppTrashItemGroup appTrashGroup = (AppTrashItemGroup) trashItem;
                // With id -100, items are matched by a linear strict-path scan instead of an id
                // search.
                if (-100 == cleanInfo.id) {
                    for (int j = 0, count = appTrashGroup.items.size(); j < count; j++) {
                        if (cancelled) {
                            break;
                        }
                        if (debug) {
                            Logger.log(TAG, "group=" + appTrashGroup.id);
                        }
                        AppTrashItem appTrashItem = appTrashGroup.items.get(j);
                        long beforeClean = appTrashItem.size;
                        boolean[] cleanResult = tryCleanApp((AppTrashItemInfo) cleanInfo,
                                appTrashItem, true);
                        if (!cleanResult[0]) {
                            continue;
                        }
                        // Measured as before minus after because an out-of-date clean may remove
                        // only some of the files.
                        sizeResult[0] = beforeClean - appTrashItem.size;
                        deductGroupSize(appTrashGroup, j, cleanResult[1], sizeResult[0]);
                        cleanedItem = appTrashItem;
                        isItemCleaned = true;
                        break;
                    }
                } else {
                    int foundIndex = binarySearchIndex(appTrashGroup.items, cleanInfo);
                    if (debug) {
                        Logger.log(TAG, "search group with index=" + foundIndex + ",group id=" +
                                appTrashGroup.id);
                    }
                    if (foundIndex >= 0) {
                        // found in the group, we need to clean it
                        AppTrashItem appTrashItem = appTrashGroup.items.get(foundIndex);
                        long beforeClean = appTrashItem.size;
                        boolean[] cleanResult = tryCleanApp((AppTrashItemInfo) cleanInfo,
                                appTrashItem, false);
                        if (cleanResult[0]) {
                            sizeResult[0] = beforeClean - appTrashItem.size;
                            deductGroupSize(appTrashGroup, foundIndex, cleanResult[1],
                                    sizeResult[0]);
                            cleanedItem = appTrashItem;
                            isItemCleaned = true;
                        }
                    }
                }
                if (isItemCleaned) {
                    if (debug) {
                        Logger.log(TAG, "Clean group matched, is group empty=" +
                                appTrashGroup.items.isEmpty());
                    }
                    if (appTrashGroup.items.isEmpty()) {
                        // Removing index i is safe because the loop breaks right after, so the
                        // stale size bound is never used again.
                        trashItemList.remove(i);
                        if (trashSource != null) {
                            trashSource.markSelected(trashItem);
                        }
                    }
                    break;
                }
            }
        }
        return cleanedItem;
    }

    /**
     * Same shape as recycleAppTrash, applied to folder items of types 1024 and 512. Here
     * sizeResult[0] is the item's size before cleaning, and the matched item always leaves its
     * folder.
     */
    private TrashItem recycleMediaTrash(long[] sizeResult, TrashItemInfo cleanInfo,
                                        ArrayList<TrashItem> trashItemList, BaseTrashScanner
                                                trashSource) {
        if (debug) {
            Logger.log(TAG, "Recycle Media Trash --> cleanInfo trashType: " + cleanInfo.trashType +
                    ", trashItem: " + cleanInfo.trashItem);
        }
        int size = trashItemList.size();
        TrashItem cleanedItem = null;
        boolean isItemCleaned = false;
        for (int i = 0; i < size && !cancelled; i++) {
            TrashItem trashItem = trashItemList.get(i);
            if (1024 == trashItem.trashType ||
                    512 == trashItem.trashType) {
                MediaFolderItem mediaFolderGroup = (MediaFolderItem) trashItem;
                if (-100 == cleanInfo.id) {
                    for (int j = 0, count = mediaFolderGroup.mediaItems.size(); j < count; j++) {
                        if (cancelled) {
                            break;
                        }
                        MediaTrashItem mediaTrashItem = mediaFolderGroup.mediaItems.get(j);
                        if (debug) {
                            Logger.log(TAG, "mediaTrashItem:" + mediaTrashItem.id);
                        }
                        if (!cleanItem(cleanInfo, mediaTrashItem, sizeResult, true)) {
                            continue;
                        }
                        deductFolderSize(mediaFolderGroup, sizeResult[0], j);
                        cleanedItem = mediaTrashItem;
                        isItemCleaned = true;
                        if (debug) {
                            Logger.log(TAG, "Clean mediaFolder matched:" + mediaFolderGroup.id);
                        }
                        break;
                    }
                } else {
                    int foundIndex = binarySearchIndex(mediaFolderGroup.mediaItems, cleanInfo);
                    if (debug) {
                        Logger.log(TAG, "search index=" + foundIndex + ", folderId=" +
                                mediaFolderGroup.id);
                    }
                    if (foundIndex >= 0) {
                        cleanedItem = mediaFolderGroup.mediaItems.get(foundIndex);
                        // The result is ignored because a non-strict call always matches; when
                        // disabled, sizeResult stays 0 and the item is still removed.
                        cleanItem(cleanInfo, cleanedItem, sizeResult, false);
                        deductFolderSize(mediaFolderGroup, sizeResult[0], foundIndex);
                        isItemCleaned = true;
                    }
                }
                if (isItemCleaned) {
                    if (mediaFolderGroup.mediaItems.isEmpty()) {
                        trashItemList.remove(i);
                        if (trashSource != null) {
                            trashSource.markSelected(trashItem);
                        }
                    }
                    break;
                }
            }
        }
        return cleanedItem;
    }

    /**
     * Matches groups of type 8192 by id only. The matched item is removed from its group and its
     * full size is reported, with no clean call made on the item.
     */
    private TrashItem recycleAppSpecialTrash(long[] sizeResult, TrashItemInfo cleanInfo,
                                             ArrayList<TrashItem> trashItemList, BaseTrashScanner
                                                     trashSource) {
        if (debug) {
            Logger.log(TAG, "Recycle App Special Trash");
        }
        int size = trashItemList.size();
        TrashItem cleanedItem = null;
        boolean isItemCleaned = false;
        for (int i = 0; i < size && !cancelled; i++) {
            TrashItem trashItem = trashItemList.get(i);
            if (8192 == trashItem.trashType) {
                AppTrashItemGroup appTrashGroup = (AppTrashItemGroup) trashItem;
                int foundIndex = binarySearchIndex(appTrashGroup.items, cleanInfo);
                if (debug) {
                    Logger.log(TAG, "search index=" + foundIndex + ", groupId=" + appTrashGroup.id);
                }
                if (foundIndex >= 0) {
                    cleanedItem = appTrashGroup.items.get(foundIndex);
                    sizeResult[0] = cleanedItem.size;
                    appTrashGroup.items.remove(foundIndex);
                    isItemCleaned = true;
                }
                if (isItemCleaned) {
                    if (appTrashGroup.items.isEmpty()) {
                        trashItemList.remove(i);
                        if (trashSource != null) {
                            trashSource.markSelected(trashItem);
                        }
                    }
                    break;
                }
            }
        }
        return cleanedItem;
    }

    /**
     * Works on a flat list, so for any id other than -100 the top-level list must itself be sorted
     * by id. The matched item is removed and marked on the scanner.
     */
    private TrashItem recycleOtherTrash(long[] sizeResult, TrashItemInfo cleanInfo,
                                        ArrayList<TrashItem> trashItemList, BaseTrashScanner
                                                trashSource) {
        if (debug) {
            Logger.log(TAG, "Recycle Other Trash");
        }
        boolean isItemCleaned = false;
        TrashItem cleanedItem = null;
        if (-100 == cleanInfo.id) {
            for (int i = 0, size = trashItemList.size(); i < size; i++) {
                if (cancelled) {
                    cleanedItem = null;//should return null, if cancelled
                    break;
                }
                cleanedItem = trashItemList.get(i);
                if (debug) {
                    Logger.log(TAG, "TrashItem:" + cleanedItem.id + ":" + cleanedItem.appName);
                }
                if (!cleanItem(cleanInfo, cleanedItem, sizeResult, true)) {
                    continue;
                }
                trashItemList.remove(i);
                isItemCleaned = true;
                if (trashSource != null) {
                    trashSource.markSelected(cleanedItem);
                }
                break;
            }
        } else {
            int foundIndex = binarySearchIndex(trashItemList, cleanInfo);
            if (debug) {
                Logger.log(TAG, "search index=" + foundIndex + ", cleanInfo id=" + cleanInfo.id);
            }
            if (foundIndex >= 0) {
                cleanedItem = trashItemList.get(foundIndex);
                cleanItem(cleanInfo, cleanedItem, sizeResult, false);
                trashItemList.remove(foundIndex);
                if (trashSource != null) {
                    trashSource.markSelected(cleanedItem);
                }
                isItemCleaned = true;
            }
        }
        // After an unmatched path scan, cleanedItem still holds the last item tried, so the flag
        // decides whether null is returned.
        return isItemCleaned ? cleanedItem : null;
    }

    /**
     * Picks the scanner whose in-memory results hold the info's type and cleans from them. Type
     * 2048 only clears that scanner's results and reports nothing; a missing scanner or null
     * results also give null.
     */
    private CleanResult cleanByType(TrashItemInfo cleanInfo, boolean shouldScanOther) {
        BaseTrashScanner trashSource = null;
        switch (cleanInfo.trashType) {
            case 256:
            case 512:
            case 1024:
                trashSource = trashSources[2];
                break;
            case 2048:
                trashSource = trashSources[5];
                if (trashSource != null) {
                    trashSource.clearResults();
                }
                return null;
            case 4096:
                trashSource = trashSources[3];
                break;
            case 8192:
                trashSource = trashSources[7];
                break;
            default:
                trashSource = trashSources[1];
                break;
        }
        if (trashSource == null) return null;
        ArrayList<TrashItem> trashItemList = trashSource.getResults();
        if (trashItemList == null) return null;
        return cleanFromList(cleanInfo, trashItemList, trashSource, shouldScanOther);
    }

    private CleanResult cleanFromList(TrashItemInfo cleanInfo, ArrayList<TrashItem> trashItemList,
                                      BaseTrashScanner trashSource, boolean
                                              shouldScanOther) {
        long[] sizeResult = new long[1];
        TrashItem cleanedItem = null;
        // AppTrashItemInfo is checked first, so its trash type is not consulted; type 256 falls
        // through to recycleOtherTrash, even though cleanByType puts it in the same slot as the
        // media types.
        if (cleanInfo instanceof AppTrashItemInfo) {
            cleanedItem = recycleAppTrash(sizeResult, cleanInfo, trashItemList, trashSource);
        } else if (512 == cleanInfo.trashType ||
                1024 == cleanInfo.trashType) {
            cleanedItem = recycleMediaTrash(sizeResult, cleanInfo, trashItemList, trashSource);
        } else if (8192 == cleanInfo.trashType) {
            cleanedItem = recycleAppSpecialTrash(sizeResult, cleanInfo, trashItemList, trashSource);
        } else {
            cleanedItem = recycleOtherTrash(sizeResult, cleanInfo, trashItemList, trashSource);
        }

        if (cleanedItem != null) {
            // Only one of the two passes per info records the removal, so stats are not deducted
            // twice.
            if (shouldScanOther) {
                stats.removeItemSize(cleanedItem, sizeResult[0]);
            }
            CleanResult cleanResult = new CleanResult(cleanedItem.filePath, cleanedItem
                    .trashType, sizeResult[0]);
            return cleanResult;
        }
        return null;
    }

    void executeCleanTask(int totalCount) {
        if (running || listenerHolder == null) return;
        running = true;
        cancelled = false;
        listenerHolder.listener.onCleanStarted();
        if (debug) {
            Logger.log(TAG, "executeCleanTask");
        }
        // Progress step per info; with totalCount 4 the reports are 25, 50, 75 and 100. A count of
        // 0 gives Infinity, which the clamp below turns into 100.
        float stepByItem = 100f / totalCount;
        float total = 0;
        // Holds the cached lists per type across infos, so each type is recovered once and all
        // changes are written back together at the end.
        SparseArray<ArrayList<TrashItem>> trashItemsByType = new
                SparseArray<ArrayList<TrashItem>>();
        // Cleared by the first info of type 4096. Its only effect is to stop the last clean time
        // being stored, since cleanFromList is always called with true.
        boolean shouldScanOther = true;
        for (;;) {
            TrashItemInfo cleanInfo = listenerHolder.listener.nextCleanInfo();
            if (cleanInfo == null || cancelled) {
                break;
            }
            if (shouldScanOther && 4096 == cleanInfo.trashType) {
                shouldScanOther = false;
            }
            if (debug) {
                Logger.log(TAG, "CleanInfo=" + cleanInfo);
            }
            CleanResult cleanResult = null;
            if (cleanInfo instanceof AppCacheItemInfo) {
                if (debug) {
                    Logger.log(TAG, "Execute clean app cache.");
                }
                // clean app cache
                cleanResult = new CleanResult("", 2048, 0);
                // The freed size is summed from the cached type-2048 list before the cache is
                // cleaned and that list deleted; the recorded size for 2048 is then set to 0.
                ArrayList<TrashItem> trashItemList = TrashScanCache
                        .recoverTrashScanInfo(2048);
                for (TrashItem item : trashItemList) {
                    cleanResult.size += item.size;
                }
                AppCacheScanner.cleanAppCache(context);
                TrashScanCache.deleteScanInfo(new int[]{2048});
                stats.setSize(2048, 0);
            } else {
                if (debug) {
                    Logger.log(TAG, "Execute clean trash. trash type =" + cleanInfo.trashType);
                }
                ArrayList<TrashItem> trashItemList = trashItemsByType.get(cleanInfo.trashType);
                if (trashItemList == null) {
                    trashItemList = TrashScanCache.recoverTrashScanInfo(cleanInfo.trashType);
                    trashItemsByType.put(cleanInfo.trashType, trashItemList);
                }
                if (debug) {
                    Logger.log(TAG, "trashItemList=" + trashItemList.size());
                }
                // No scanner is given, so markSelected is skipped for the cached copy, and true
                // makes this pass record the size removal.
                cleanResult = cleanFromList(cleanInfo, trashItemList, null, true);
            }
            total += stepByItem;
            if (total > 100f) {
                total = 100;
            }
            // the scanner's in-memory results are always updated; sizes are only recorded once
            CleanResult sourceResult = cleanByType(cleanInfo, null == cleanResult);
            // The cached-list result is preferred; the scanner result is reported only when the
            // cache held no match.
            if (null == cleanResult) {
                cleanResult = sourceResult;
            }
            if (cleanResult != null) {
                if (debug) {
                    Logger.log(TAG, "onTrashCleaned: id=" + cleanInfo.id + ",trashType=" +
                            cleanResult.trashType + ",size=" + cleanResult.size + ",path=" + cleanResult.path);
                }
                // The cast truncates progress, so 33.3 is reported as 33.
                listenerHolder.listener.onTrashCleaned((int) total, cleanInfo.id, cleanResult.trashType,
                        cleanResult.size, cleanResult.path);
            } else {
                if (debug) {
                    Logger.log(TAG, "onTrashUnCleaned: progress=" + total);
                }
                listenerHolder.listener.onTrashUnCleaned((int) total);
            }
        }
        // Runs after the loop however it ended, so removals made before a cancel are still saved
        // and persisted.
        stats.saveSizes();
        TrashScanCache.persistTrashScanInfo(trashItemsByType);
        listenerHolder.listener.onCleanFinished();
        running = false;
        if (shouldScanOther) {
            Preferences.setLastCleanTime(context, System.currentTimeMillis());
        }
    }

}
