/*
 * Computes on-disk sizes for app-related trash items of type 64 or 128, one group per step, for a
 * caller that keeps calling fetchNext until isFinished. The first fetchNext call only sets up the
 * shared size cache and the per-group progress step. Later calls first hand out items that
 * computeGroupSize queued, then size the next group. The final call persists the items and the
 * size cache. A null return does not mean the scan is over, since a group whose files all size to
 * zero also yields null.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;

import com.baidu.tvshield.cleanup.trash.ScanListener;
import com.baidu.tvshield.cleanup.trash.TrashScanCache;
import com.baidu.tvshield.cleanup.trash.TrashSizeCache;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppTrashSizeScanner extends BaseTrashScanner implements ScanListener {
    private static final boolean debug = Config.DEBUG;
    private ArrayList<TrashItem> items = new ArrayList<>();
    private TrashSizeCache sizeCalculator;
    private int groupIndex;
    private LinkedList<AppTrashItem> pendingItems = new LinkedList<>();
    private float stepPerGroup;
    private boolean foundItems;

    /**
     * Keeps only items whose trashType is 64 or 128; each kept item is later cast to
     * AppTrashItemGroup in fetchNext.
     */
    public AppTrashSizeScanner(Context context, List<TrashItem> items) {
        super(context, null);
        for (TrashItem item : items) {
            if (64 != item.trashType && 128 != item.trashType) continue;
            if (debug) Logger.log("T_SCN.CD", "ADD=" + item.appName + ";" + item.pkgName);
            this.items.add(item);
        }
    }

    @Override
    public void onStart() {
        if (1 != state) state = 1;
    }

    /**
     * Sizes each file of the group, skipping type-128 entries unless appCategory is 1 and type-64
     * entries unless cacheCategory is 1, and dropping files whose size is zero. Nonzero sizes are
     * added to group.size and queued, and the first queued item is returned so fetchNext reports
     * it at once while the rest drain on later calls.
     */
    private AppTrashItem computeGroupSize(AppTrashItemGroup group) {

        if (debug)
            Logger.log("T_SCN.CD", "Group name=" + group.appName + ";Size=" + group.items.size() + ";Path=" + group.filePath);
        for (AppTrashItem item : group.items) {
            if (debug)
                Logger.log("T_SCN.CD", "computeSize:" + item.filePath + ",cleanSuggest=" + item.appCategory + ",uninstallCleanSuggest=" + item.cacheCategory + ",trashType=" + item.trashType);
            switch (item.trashType) {
                case 128:
                    if (1 != item.appCategory) continue;
                    break;
                case 64:
                    if (1 != item.cacheCategory) continue;
                    break;
            }
            this.currentPath = item.filePath;
            long size = sizeCalculator.getFileSize(new File(item.filePath), 1, this);
            if (debug) Logger.log("T_SCN.CD", "getFileSize=" + size);
            if (0 == size) continue;
            item.size = size;
            group.size += size;
            pendingItems.add(item);
        }
        AppTrashItem result = pendingItems.poll();
        if (null != result && !foundItems) foundItems = true;
        return result;
    }

    @Override
    public TrashItem fetchNext() {
        TrashItem result = null;
        if (null != sizeCalculator) {
            if (null != (result = pendingItems.poll())) {
                addResult(result);
            } else if (groupIndex < items.size()) {
                AppTrashItemGroup group = (AppTrashItemGroup) items.get(groupIndex++);

                // stepPerGroup was floored at setup, so 3 groups give 33 per group and progress
                // goes 1, 34, 67, 100.
                progress += Math.floor(stepPerGroup);
                if (null != group) result = computeGroupSize(group);

                if (null != result) addResult(result);
            } else {
                // Items are only persisted if at least one file had a nonzero size.
                if (foundItems) {
                    TrashScanCache.saveTrashItems(items);
                }
                if (null != sizeCalculator) {
                    sizeCalculator.saveIfChanged();
                    sizeCalculator = null;
                }
                result = null;
                state = 2;
                progress = 100;
            }
        } else {
            if (debug) Logger.log("T_SCN.CD", "Computer Query size=" + items.size());
            sizeCalculator = TrashSizeCache.getInstance();
            progress = 1;
            stepPerGroup = (float) Math.floor(100.0F / ((float) items.size()));
        }
        return result;
    }

    @Override
    public void onScanPath(int result, String path, long computeSize, int numFiles) {
        this.currentPath = path;
    }
}
