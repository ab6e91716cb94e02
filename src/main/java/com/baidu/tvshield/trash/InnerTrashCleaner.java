/*
 * Applies a queue of clean requests to lists of scanned trash items, asking matched items to clean
 * their files and removing their entries. executeCleanTask takes each TrashCleanInfo from the
 * DeleteTask callback and first cleans the match in the cached scan list for its type. It then
 * does the same in the live list of the scanner chosen by that type, and reports progress and
 * freed size back. cleanFromList routes each request by type to one recycle method, which finds
 * the item by path when the id is -100 and otherwise by binary search on itemId. The volatile
 * cancelled flag ends every loop early, and TypeSizeRecorder keeps per-type size totals.
 */
package com.baidu.tvshield.trash;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.cleaninfo.DefaultCleanInfo;
import com.baidu.tvshield.x37.trash.cleaninfo.SelectedCleanInfo;
import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.scan.TrashScanner;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class InnerTrashCleaner {
    private static final boolean DEBUG = EnvConfig.debug;
    /**
     * Volatile so that a cancel made on another thread is seen at the next check of any loop;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    private TrashFileHelper.DeleteTask<ScanController> cleanQueue;
    private Context context;
    private boolean keepRecent;
    /**
     * Per-type size totals: reduced as items are removed, zeroed for app cache, and saved once a
     * run ends.
     */
    private TypeSizeRecorder statistics;
    private long startTime;
    /**
     * Read by slot: cleanByType uses slots 1, 2, 3, 5 and 7, so the array needs at least eight
     * entries; a null slot makes that type skip the live list.
     */
    private TrashScanner[] scanners;
    /**
     * When false, app, media and other trash matches still remove entries from the lists, but
     * clean and deleteFiles are not called and the reported size stays 0; the 8192 path ignores
     * this flag.
     */
    private boolean trackItems;
    private boolean running;

    InnerTrashCleaner(Context context, TrashScanner[] scanners, long startTime, boolean keepRecent, boolean trackItems, ScanController callback) {
        this.cleanQueue = new TrashFileHelper.DeleteTask<>(callback);
        this.context = context;
        this.scanners = scanners;
        this.startTime = startTime;
        this.keepRecent = keepRecent && !TrashUtils.isAboveThreshold(this.startTime);
        this.trackItems = trackItems;
        this.statistics = new TypeSizeRecorder();
        // Loads the totals saved by an earlier run; executeCleanTask saves them back after its
        // loop.
        this.statistics.restore();
    }

    /**
     * Stops the delete queue and makes every search and recycle loop exit early. A cancel issued
     * before a run makes that run end without cleaning.
     */
    void cancel() {
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "cancelCleaning");
        }
        this.cleanQueue.cancel();
        this.cancelled = true;
    }

    /**
     * Returns whether the entry may be dropped from its group. A selected item only has its files
     * deleted, and if its size is still above 0 afterwards false keeps it listed; an unselected
     * item goes through clean. With trackItems off nothing is touched and true is returned.
     */
    private boolean cleanAppItem(SelectedCleanInfo cleanInfo, AppTrashItem trashItem) {
        boolean deleted = true;
        if (this.trackItems) {
            if (cleanInfo.selected) {
                trashItem.deleteFiles(this.cleanQueue);
                if (trashItem.size > 0) {
                    deleted = false;
                }
            } else {
                trashItem.clean(this.context, this.cleanQueue);
            }
        }
        return deleted;
    }

    /**
     * Returns {matched, removable}. In non-exact mode the caller already located the item by id,
     * so it always matches; in exact mode only an item whose filePath equals the request path
     * matches, and a miss returns {false, false} without touching files.
     */
    private boolean[] matchAppItem(SelectedCleanInfo cleanInfo, AppTrashItem trashItem, boolean exact) {
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "AppTrashCleanInfo id=" + cleanInfo.id + ";trash id=" + trashItem.itemId + "; outOfDate:" + cleanInfo.selected);
        }
        if (!exact) {
            return new boolean[]{true, cleanAppItem(cleanInfo, trashItem)};
        }
        if (trashItem.filePath.equals(cleanInfo.path)) {
            return new boolean[]{true, cleanAppItem(cleanInfo, trashItem)};
        }
        return new boolean[]{false, false};
    }

    /**
     * With trackItems off this matches as it would otherwise, but cleans nothing and leaves
     * size[0] at 0. Otherwise size[0] takes the size read before clean() runs.
     */
    private boolean matchTrashItem(TrashCleanInfo cleanInfo, TrashItem trashItem, long[] size, boolean exact) {
        if (!this.trackItems) {
            return !exact || trashItem.filePath.equals(cleanInfo.path);
        }
        if (!exact) {
            size[0] = trashItem.size;
            trashItem.clean(this.context, this.cleanQueue);
            return true;
        } else if (!trashItem.filePath.equals(cleanInfo.path)) {
            return false;
        } else {
            size[0] = trashItem.size;
            trashItem.clean(this.context, this.cleanQueue);
            return true;
        }
    }

    /**
     * Three-way comparison of itemId against the request id, giving -1, 0 or 1.
     */
    private int compareItemId(TrashItem trashItem, TrashCleanInfo cleanInfo) {
        if (trashItem.itemId > cleanInfo.id) {
            return 1;
        }
        if (trashItem.itemId < cleanInfo.id) {
            return -1;
        }
        return 0;
    }

    /**
     * Binary search over a list in ascending itemId order with the Collections.binarySearch
     * convention: the index on a hit, otherwise -(insertion point) - 1. With ids 3, 5, 9 and
     * request id 6: mid 1 (5 < 6) moves low to 2, mid 2 (9 > 6) moves high to 1, the loop ends
     * with cmp < 0 and returns -2 - 1 = -3, insertion point 2. An empty list returns -1.
     */
    private int binarySearchList(ArrayList<? extends TrashItem> trashItemList, TrashCleanInfo cleanInfo) {
        int low = 0;
        int high = trashItemList.size() - 1;
        int mid = trashItemList.size();
        int cmp = -1;
        // A cancel ends the search early; the result is then still negative, so callers treat it
        // as no match.
        while (low <= high && !this.cancelled) {
            mid = (low + high) >>> 1;
            // Negated so that cmp > 0 means the probed id is below the request id and the search
            // moves right.
            cmp = -compareItemId(trashItemList.get(mid), cleanInfo);
            if (cmp > 0) {
                low = mid + 1;
            } else if (cmp == 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // a negative result means no match
        return -mid - (cmp >= 0 ? 2 : 1);
    }

    /**
     * Same search as binarySearchList, for the CopyOnWriteArrayList of an app group.
     */
    private int binarySearchCopyList(CopyOnWriteArrayList<? extends TrashItem> trashItemList, TrashCleanInfo cleanInfo) {
        int low = 0;
        int high = trashItemList.size() - 1;
        int mid = trashItemList.size();
        int cmp = -1;
        while (low <= high && !this.cancelled) {
            mid = (low + high) >>> 1;
            cmp = -compareItemId(trashItemList.get(mid), cleanInfo);
            if (cmp > 0) {
                low = mid + 1;
            } else if (cmp == 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // a negative result means no match
        return -mid - (cmp >= 0 ? 2 : 1);
    }

    /**
     * Subtracts the freed size from the group total, clamping at 0, and drops the entry only when
     * removed is true, so a selected item whose files remain stays listed with a smaller total.
     */
    private void removeFromGroup(AppTrashItemGroup trashItemGroup, int index, boolean removed, long itemSize) {
        trashItemGroup.size -= itemSize;
        if (trashItemGroup.size < 0) {
            trashItemGroup.size = 0L;
        }
        if (removed) {
            trashItemGroup.items.remove(index);
        }
    }

    /**
     * Searches app groups of type 128 or 64 and cleans the first match, putting in size[0] how
     * much the item's size dropped during cleaning. It returns the matched item even when it stays
     * in its group, and null when nothing matches or a cancel cuts the scan short. The cast to
     * SelectedCleanInfo holds because cleanFromList only sends that kind here.
     */
    private TrashItem recycleAppTrash(long[] size, TrashCleanInfo cleanInfo, ArrayList<TrashItem> trashItemList, TrashScanner scanner) {
        boolean match;
        AppTrashItem removed = null;
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "Recycle App Trash");
        }
        int listSize = trashItemList.size();
        int i = 0;
        while (i < listSize && !this.cancelled) {
            TrashItem item = trashItemList.get(i);
            if (128 == item.trashType || 64 == item.trashType) {
                AppTrashItemGroup group = (AppTrashItemGroup) item;
                // With id -100 the request is matched by path, comparing each item of the group in
                // turn.
                if (-100 == cleanInfo.id) {
                    int itemCount = group.items.size();
                    int j = 0;
                    while (true) {
                        if (j >= itemCount || this.cancelled) {
                            match = false;
                            break;
                        }
                        if (DEBUG) {
                            Logger.logDebug("InnerTrashCleaner", "group=" + group.itemId);
                        }
                        AppTrashItem appTrashItem = group.items.get(j);
                        long itemSize = appTrashItem.size;
                        boolean[] result = matchAppItem((SelectedCleanInfo) cleanInfo, appTrashItem, true);
                        match = result[0];
                        if (match) {
                            // Freed size is the drop in the item's size, e.g. 500 before and 120
                            // after cleaning gives 380; with trackItems off cleanAppItem touches
                            // nothing and this is 0.
                            size[0] = itemSize - appTrashItem.size;
                            removeFromGroup(group, j, result[1], size[0]);
                            removed = appTrashItem;
                            break;
                        }
                        j++;
                    }
                } else {
                    // Other ids are found by binary search, which needs group.items sorted by
                    // itemId; a negative result means this group lacks the item and the next group
                    // is tried.
                    int searchResult = binarySearchCopyList(group.items, cleanInfo);
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "search group with index=" + searchResult + ",group id=" + group.itemId);
                    }
                    if (searchResult < 0) {
                        match = false;
                    } else {
                        AppTrashItem appTrashItem = group.items.get(searchResult);
                        long itemSize = appTrashItem.size;
                        boolean[] result = matchAppItem((SelectedCleanInfo) cleanInfo, appTrashItem, false);
                        match = result[0];
                        if (match) {
                            size[0] = itemSize - appTrashItem.size;
                            removeFromGroup(group, searchResult, result[1], size[0]);
                            removed = appTrashItem;
                        }
                    }
                }
                if (match) {
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "Clean group matched, is group empty=" + group.items.isEmpty());
                    }
                    // An emptied group leaves the list and, when a live scanner is given, is
                    // passed to markItem; the cached-list path passes a null scanner.
                    if (group.items.isEmpty()) {
                        trashItemList.remove(i);
                        if (scanner != null) {
                            scanner.markItem(item);
                            return removed;
                        }
                    }
                    return removed;
                }
            }
            i++;
        }
        return removed;
    }

    /**
     * Removes the entry at removeIndex and subtracts its size from the folder total, clamping at
     * 0.
     */
    private void removeFromFolder(MediaFolderItem mediaFolderItem, long itemSize, int removeIndex) {
        mediaFolderItem.mediaItems.remove(removeIndex);
        mediaFolderItem.size -= itemSize;
        if (mediaFolderItem.size < 0) {
            mediaFolderItem.size = 0L;
        }
    }

    /**
     * Handles folders of type 1024 and 512. With trackItems off, path mode matches the item with
     * that path and id mode removes the found item, both reporting size 0 without cleaning files.
     */
    private TrashItem recycleMediaTrash(long[] size, TrashCleanInfo cleanInfo, ArrayList<TrashItem> trashItemList, TrashScanner scanner) {
        boolean match;
        MediaTrashItem removed = null;
        int listSize = trashItemList.size();
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "Recycle Media Trash --> cleanInfo trashType: " + cleanInfo.trashType + ", trashItem: " + cleanInfo.item);
        }
        for (int i = 0; i < listSize && !this.cancelled; i++) {
            TrashItem item = trashItemList.get(i);
            if (1024 == item.trashType || 512 == item.trashType) {
                MediaFolderItem mediaFolderItem = (MediaFolderItem) item;
                // Id -100 again means match by path; matchTrashItem both checks the path and
                // cleans the item.
                if (-100 == cleanInfo.id) {
                    int itemCount = mediaFolderItem.mediaItems.size();
                    int j = 0;
                    while (true) {
                        if (j >= itemCount || this.cancelled) {
                            match = false;
                            break;
                        }
                        MediaTrashItem mediaTrashItem = mediaFolderItem.mediaItems.get(j);
                        if (DEBUG) {
                            Logger.logDebug("InnerTrashCleaner", "mediaTrashItem:" + mediaTrashItem.itemId);
                        }
                        match = matchTrashItem(cleanInfo, mediaTrashItem, size, true);
                        if (match) {
                            removeFromFolder(mediaFolderItem, size[0], j);
                            if (DEBUG) {
                                Logger.logDebug("InnerTrashCleaner", "Clean mediaFolder matched:" + mediaFolderItem.itemId);
                            }
                            removed = mediaTrashItem;
                            break;
                        } else {
                            j++;
                        }
                    }
                } else {
                    // Binary search by itemId needs mediaItems sorted ascending; a miss moves on
                    // to the next folder.
                    int searchResult = binarySearchList(mediaFolderItem.mediaItems, cleanInfo);
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "search index=" + searchResult + ", folderId=" + mediaFolderItem.itemId);
                    }
                    if (searchResult < 0) {
                        match = false;
                    } else {
                        MediaTrashItem mediaTrashItem = mediaFolderItem.mediaItems.get(searchResult);
                        matchTrashItem(cleanInfo, mediaTrashItem, size, false);
                        removeFromFolder(mediaFolderItem, size[0], searchResult);
                        removed = mediaTrashItem;
                        match = true;
                    }
                }
                if (match) {
                    if (mediaFolderItem.mediaItems.isEmpty()) {
                        trashItemList.remove(i);
                        if (scanner != null) {
                            scanner.markItem(item);
                            return removed;
                        }
                    }
                    return removed;
                }
            }
        }
        return removed;
    }

    /**
     * Handles app groups of type 8192, found only by binary search on itemId. The found entry is
     * removed and its full size is reported and subtracted from the group, without calling clean
     * or deleteFiles.
     */
    private TrashItem recycleAppSpecialTrash(long[] size, TrashCleanInfo cleanInfo, ArrayList<TrashItem> trashItemList, TrashScanner scanner) {
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "Recycle App Special Trash");
        }
        int listSize = trashItemList.size();
        TrashItem removed = null;
        for (int i = 0; i < listSize && !this.cancelled; i++) {
            TrashItem item = trashItemList.get(i);
            if (8192 == item.trashType) {
                AppTrashItemGroup group = (AppTrashItemGroup) item;
                int searchResult = binarySearchCopyList(group.items, cleanInfo);
                if (DEBUG) {
                    Logger.logDebug("InnerTrashCleaner", "search index=" + searchResult + ", groupId=" + group.itemId);
                }
                boolean match = false;
                if (searchResult >= 0) {
                    removed = group.items.get(searchResult);
                    size[0] = removed.size;
                    group.items.remove(searchResult);
                    group.size -= removed.size;
                    match = true;
                }
                if (match) {
                    if (group.items.isEmpty()) {
                        trashItemList.remove(i);
                        if (scanner != null) {
                            scanner.markItem(item);
                            return removed;
                        }
                    }
                    return removed;
                }
            }
        }
        return removed;
    }

    /**
     * Handles flat lists whose entries are the trash items themselves. Id -100 scans for the path
     * and removes the first match; other ids use a binary search on the top-level list, which must
     * be sorted by itemId. Either way the removed entry goes to markItem when a scanner is given.
     */
    private TrashItem recycleOtherTrash(long[] size, TrashCleanInfo cleanInfo, ArrayList<TrashItem> trashItemList, TrashScanner scanner) {
        boolean match;
        if (DEBUG) {
            Logger.logDebug("InnerTrashCleaner", "Recycle Other Trash");
        }
        TrashItem removed = null;
        if (-100 == cleanInfo.id) {
            int listSize = trashItemList.size();
            for (int j = 0; j < listSize && !this.cancelled; j++) {
                TrashItem trashItem = trashItemList.get(j);
                if (DEBUG) {
                    Logger.logDebug("InnerTrashCleaner", "TrashItem:" + trashItem.itemId + ":" + trashItem.appName);
                }
                match = matchTrashItem(cleanInfo, trashItem, size, true);
                if (match) {
                    trashItemList.remove(j);
                    if (scanner != null) {
                        scanner.markItem(trashItem);
                    }
                    return trashItem;
                }
            }
        } else {
            int searchResult = binarySearchList(trashItemList, cleanInfo);
            if (DEBUG) {
                Logger.logDebug("InnerTrashCleaner", "search index=" + searchResult + ", cleanInfo id=" + cleanInfo.id);
            }
            if (searchResult >= 0) {
                removed = trashItemList.get(searchResult);
                matchTrashItem(cleanInfo, removed, size, false);
                trashItemList.remove(searchResult);
                if (scanner != null) {
                    scanner.markItem(removed);
                }
            }
        }
        return removed;
    }

    /**
     * Chooses the scanner slot for the request type: 256, 512 and 1024 use slot 2, 4096 slot 3,
     * 8192 slot 7, any other type slot 1, while 2048 only clears slot 5 and reports nothing. It
     * then works on the scanner's snapshot list; a missing scanner or snapshot gives null.
     */
    private CleanResult cleanByType(TrashCleanInfo cleanInfo, boolean isEmptyCache) {
        TrashScanner scanner = null;
        int type = cleanInfo.trashType;
        if (type != 256 && type != 512 && type != 1024) {
            if (type == 2048) {
                if (this.scanners[5] == null) {
                    return null;
                }
                this.scanners[5].clearItems();
                return null;
            } else if (type == 4096) {
                scanner = this.scanners[3];
            } else if (type == 8192) {
                scanner = this.scanners[7];
            } else {
                scanner = this.scanners[1];
            }
        } else {
            scanner = this.scanners[2];
        }
        if (scanner == null) {
            return null;
        }
        ArrayList<TrashItem> trashItemList = scanner.snapshot();
        if (trashItemList == null) {
            return null;
        }
        return cleanFromList(cleanInfo, trashItemList, scanner, isEmptyCache);
    }

    /**
     * Routes by request kind: a SelectedCleanInfo always goes to the app-group path whatever its
     * type, 1024 and 512 to media folders, 8192 to special app groups, the rest to flat lists.
     * size is a one-element array so each recycle method can hand back both the item and the freed
     * size.
     */
    private CleanResult cleanFromList(TrashCleanInfo cleanInfo, ArrayList<TrashItem> trashItemList, TrashScanner scanner, boolean isEmptyCache) {
        TrashItem removed = null;
        long[] size = new long[1];
        if (cleanInfo instanceof SelectedCleanInfo) {
            removed = recycleAppTrash(size, cleanInfo, trashItemList, scanner);
        } else if (1024 == cleanInfo.trashType || 512 == cleanInfo.trashType) {
            removed = recycleMediaTrash(size, cleanInfo, trashItemList, scanner);
        } else if (8192 == cleanInfo.trashType) {
            removed = recycleAppSpecialTrash(size, cleanInfo, trashItemList, scanner);
        } else {
            removed = recycleOtherTrash(size, cleanInfo, trashItemList, scanner);
        }
        if (removed == null) {
            return null;
        }
        // This flag alone decides whether the freed size is taken off the per-type totals.
        if (isEmptyCache) {
            this.statistics.removeItem(removed, size[0]);
        }
        return new CleanResult(removed.filePath, removed.trashType, size[0]);
    }

    /**
     * Runs the whole queue; size is the expected number of requests and sets the progress step.
     * Each request gets update on the callback with the freed size, or setProgress when nothing
     * matched. Once getTask returns null or a cancel is seen, the totals and cached lists are
     * saved and finish is called. A second call while one is running returns at once.
     */
    void executeCleanTask(int size) {
        if (this.running) {
            return;
        }
        TrashFileHelper.DeleteTask<ScanController> deleteTask = this.cleanQueue;
        if (deleteTask != null) {
            this.running = true;
            deleteTask.callback.start();
            if (DEBUG) {
                Logger.logDebug("InnerTrashCleaner", "executeCleanTask");
            }
            // Progress step per request, e.g. 4 requests give 25 each; a size of 0 gives Infinity,
            // which the clamp below turns into 100 on the first request.
            float fraction = 100.0f / size;
            float accum = 0.0f;
            // Cached scan lists by trash type, loaded on first use so later requests of the same
            // type edit the same list; all are written back after the loop.
            SparseArray<ArrayList<TrashItem>> trashItemListMap = new SparseArray<>();
            // Stays true until a request of type 4096 is seen; only then is the memory clean time
            // recorded after the loop.
            boolean mustClearSys = true;
            while (true) {
                TrashCleanInfo cleanInfo = this.cleanQueue.callback.getTask();
                if (cleanInfo == null || this.cancelled) {
                    break;
                }
                if (mustClearSys && 4096 == cleanInfo.trashType) {
                    mustClearSys = false;
                }
                if (DEBUG) {
                    Logger.logDebug("InnerTrashCleaner", "CleanInfo=" + cleanInfo);
                }
                CleanResult cacheResult = null;
                // An app-cache request bypasses cleanFromList: its size is the sum of the cached
                // type-2048 entries, then all app caches are cleared, that cache entry is deleted
                // and its total set to 0.
                if (cleanInfo instanceof DefaultCleanInfo) {
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "Execute clean app cache.");
                    }
                    cacheResult = new CleanResult("", 2048, 0L);
                    ArrayList<TrashItem> cacheTrashList = TrashScanCache.loadScanInfo(2048);
                    for (TrashItem cacheTrashItem : cacheTrashList) {
                        cacheResult.size += cacheTrashItem.size;
                    }
                    AppCacheScanner.clearAllCache(this.context);
                    TrashScanCache.deleteScanInfo(new int[]{2048});
                    this.statistics.setSize(2048, 0L);
                } else {
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "Execute clean trash. trash type =" + cleanInfo.trashType);
                    }
                    ArrayList<TrashItem> trashItemList = trashItemListMap.get(cleanInfo.trashType);
                    if (trashItemList == null) {
                        trashItemList = TrashScanCache.loadScanInfo(cleanInfo.trashType);
                        trashItemListMap.put(cleanInfo.trashType, trashItemList);
                    }
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "trashItemList=" + trashItemList.size());
                    }
                    // No scanner here, so markItem is skipped; true lets this removal update the
                    // totals.
                    cacheResult = cleanFromList(cleanInfo, trashItemList, null, true);
                }
                accum += fraction;
                // Float steps can add up past 100, e.g. when there are more requests than size, so
                // progress is capped.
                if (accum > 100.0f) {
                    accum = 100.0f;
                }
                // The live scanner list is cleaned too, but it updates the totals only when the
                // cached list had no match, so each request is counted once; a cached result takes
                // precedence in the report.
                CleanResult result = cleanByType(cleanInfo, cacheResult == null);
                if (cacheResult != null) {
                    result = cacheResult;
                }
                if (result != null) {
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "onTrashCleaned: id=" + cleanInfo.id + ",trashType=" + result.trashType + ",size=" + result.size + ",path=" + result.path);
                    }
                    this.cleanQueue.callback.update((int) accum, cleanInfo.id, result.trashType, result.size, result.path);
                } else {
                    if (DEBUG) {
                        Logger.logDebug("InnerTrashCleaner", "onTrashUnCleaned: progress=" + accum);
                    }
                    this.cleanQueue.callback.setProgress((int) accum);
                }
            }
            // Reached on cancel as well as on an empty queue, so partial work is still saved and
            // finish still runs.
            this.statistics.save();
            TrashScanCache.persistScanInfo(trashItemListMap);
            this.cleanQueue.callback.finish();
            this.running = false;
            if (!mustClearSys) {
                TrashPrefs.setLastMemoryCleanTime(this.context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Outcome of one request: path and type of the removed item and the freed size, which
     * app-cache requests add to in place.
     */
    private static class CleanResult {
        String path;
        long size;
        int trashType;

        CleanResult(String path, int trashType, long size) {
            this.path = path;
            this.trashType = trashType;
            this.size = size;
        }
    }
}
