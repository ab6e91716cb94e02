/*
 * Computes disk sizes for uninstall-related app trash groups, one group per call, and hands out
 * the sized items through the shared TrashScanner pull interface. The constructor keeps only
 * entries whose trashType is 128 or 64. The first nextItem call only fetches the FileSizeCache and
 * sets up progress. Each later call sizes one group and returns its first sized item, and any
 * other sized items are handed out from a backlog before the next group is sized. Once every group
 * is visited, the groups are cached if anything was sized, the size cache is persisted and
 * released, and the state becomes finished.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;

import com.baidu.tvshield.trash.FileSizeCache;
import com.baidu.tvshield.trash.ItemListener;
import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppTrashSizer extends TrashScanner implements ItemListener {
    private static final boolean debug = EnvConfig.debug;

    /**
     * Kept groups in input order. Each one is cast to AppTrashItemGroup when it is sized, so
     * entries of type 128 or 64 must be group objects.
     */
    private ArrayList<TrashItem> groups;
    private FileSizeCache sizer;
    private float progressStep;
    private int groupIndex;
    private boolean hasSizedItems;
    /**
     * Items that sizeGroup has sized but nextItem has not yet returned. nextItem polls these
     * before it sizes another group.
     */
    private LinkedList<AppTrashItem> sizedItems;

    public AppTrashSizer(Context context, List<TrashItem> uninstallTrashItems) {
        super(context, null);
        this.groups = new ArrayList<TrashItem>();
        this.sizedItems = new LinkedList<AppTrashItem>();
        for (TrashItem item : uninstallTrashItems) {
            if (128 == item.trashType || 64 == item.trashType) {
                if (debug) {
                    Logger.logDebug("T_SCN.CD", "ADD=" + item.appName + ";" + item.packageName);
                }
                this.groups.add(item);
            }
        }
    }

    @Override
    public void onStart() {
        if (this.state != 1) {
            this.state = 1;
        }
    }

    // sizedItems holds items who have get sized.
    private AppTrashItem sizeGroup(AppTrashItemGroup group) {
        if (debug) {
            Logger.logDebug("T_SCN.CD", "Group name=" + group.appName + ";Size=" + group.items.size() + ";Path="
                    + group.filePath);
        }
        for (AppTrashItem item : group.items) {
            if (debug) {
                Logger.logDebug("T_SCN.CD", "computeSize:" + item.filePath + ",cleanSuggest="
                        + item.groupType + ",uninstallCleanSuggest=" + item.category + ",trashType=" + item.trashType);
            }
            // Type 128 items are sized only when groupType is 1, and type 64 items only when
            // category is 1. Items of any other type are always sized.
            if (128 == item.trashType) {
                if (1 != item.groupType) {
                    continue;
                }
            } else if (64 == item.trashType) {
                if (1 != item.category) {
                    continue;
                }
            }
            this.currentPath = item.filePath;
            // Passing this as the listener lets onItemDetail update currentPath during the walk. A
            // result of 0 leaves the item unsized, unqueued and out of the group total.
            long size = this.sizer.getFileSize(new File(item.filePath), 1, this);
            if (debug) {
                Logger.logDebug("T_SCN.CD", "getFileSize=" + size);
            }
            if (0L != size) {
                item.size = size;
                group.size += size;
                this.sizedItems.add(item);
            }
        }
        // The first sized item goes back to the caller and the rest wait in sizedItems. A group
        // with nothing sized returns null.
        AppTrashItem result = this.sizedItems.poll();
        if (null != result && !this.hasSizedItems) {
            this.hasSizedItems = true;
        }
        return result;
    }

    @Override
    public TrashItem nextItem() {
        if (null != this.sizer) {
            AppTrashItem backlogItem = this.sizedItems.poll();
            if (null != backlogItem) {// consume backlog first!
                super.addItem(backlogItem);
                return backlogItem;
            }
            // nothing left, need goto next group
            AppTrashItem sizedItem = null;
            if (this.groupIndex < this.groups.size()) {
                TrashItem entry = this.groups.get(this.groupIndex++);
                // Example with 3 groups: the step is floor(100/3)=33, so progress goes 1, 34, 67,
                // 100 as the groups are sized.
                this.progress = (int) Math.floor(this.progressStep + this.progress);
                if (null != entry) {
                    sizedItem = this.sizeGroup((AppTrashItemGroup) entry);
                }
                if (null != sizedItem) {
                    super.addItem(sizedItem);
                }
                return sizedItem;
            } else {// all done
                // Groups are cached only when at least one item got a size. Their group.size
                // totals were updated in place by sizeGroup.
                if (this.hasSizedItems) {
                    TrashScanCache.cacheScanResult(this.groups);
                }
                if (null != this.sizer) {
                    this.sizer.persistIfDirty();
                    this.sizer = null;
                }
                this.state = 2;
                this.progress = 100;
            }
        } else {
            if (debug) {
                Logger.logDebug("T_SCN.CD", "Computer Query size=" + this.groups.size());
            }
            // Only the first call takes this branch. It sets up sizing and progress and returns
            // null, so a null from nextItem does not mean the scan is over; only isDone says that.
            this.sizer = FileSizeCache.getInstance();
            this.progress = 1;
            this.progressStep = (float) Math.floor((float) 100 / this.groups.size());
        }
        return null;
    }

    @Override
    public void onItemDetail(int action, String filePath, long size, int message) {
        this.currentPath = filePath;
    }
}
