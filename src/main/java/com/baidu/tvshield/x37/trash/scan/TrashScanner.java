/*
 * Base class for pull-style trash scanners. A caller calls onStart, then calls getNext repeatedly
 * until isDone, reading getProgress and getCurrentPath between calls. Subclasses record found
 * items through addItem, and snapshot copies them once the scan has started. getNext may return
 * null while work remains, so only state 2 means finished.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class TrashScanner {
    protected static final boolean debug = EnvConfig.debug;
    protected final ArrayList<TrashItem> items;
    protected int progress = 0;
    protected String[] packageFilter;
    protected String currentPath = "";
    protected Context context;
    // 0: not started, 1: in progress, 2: finished
    protected int state = 0;
    public boolean keepAll = true;
    private Comparator<TrashItem> priorityComparator = new Comparator<TrashItem>() {
        public int compare(TrashItem lhs, TrashItem rhs) {
            return (lhs.itemId > rhs.itemId) ? 1 : ((lhs.itemId < rhs.itemId) ? -1 : 0);
        }
    };

    public TrashScanner(Context context, String[] mPkgFilter) {
        this.context = context;
        this.packageFilter = mPkgFilter;
        this.items = new ArrayList<TrashItem>();
    }

    /**
     * In debug builds, any Throwable from nextItem is logged and rethrown wrapped in
     * AndroidRuntimeException. Otherwise exceptions pass through unchanged.
     */
    public TrashItem getNext() {
        if (debug) {
            try {
                return nextItem();
            } catch (Throwable ex) {
                Logger.logErrorWithException("T_SCN", "Except:" , ex);
                throw new AndroidRuntimeException("线上不会出次问题!", ex);
            }
        }
        return nextItem();
    }

    public final int getProgress() {
        return this.progress;
    }

    public final boolean isDone() {
        return this.state == 2;
    }

    public final ArrayList<TrashItem> snapshot() {
        // Returns null before onStart. After that it returns a copy, so callers can iterate over
        // it while the scanner keeps adding items.
        if (this.state != 1 && this.state != 2) {
            return null;
        }
        return new ArrayList<TrashItem>(this.items);
    }

    public final String getCurrentPath() {
        return this.currentPath;
    }

    protected void addItem(TrashItem trashItem) {
        this.items.add(trashItem);
    }

    public void clearItems() {
        this.items.clear();
    }

    public void markItem(TrashItem trashItem) {
        // binarySearch by itemId works reliably only when items is sorted ascending by itemId. If
        // no match is found, nothing changes.
        int index = Collections.binarySearch(this.items, trashItem, this.priorityComparator);
        if (index >= 0) {
            TrashItem item = this.items.get(index);
            item.selected = true;
        }
    }

    abstract TrashItem nextItem();

    public void attachExtraData(Bundle extra) {
        return;
    }

    /**
     * starts the scanner. We force the state to be IN_PROGRESS,
     * so that externally we know trash scanner did started.
     */
    public abstract void onStart();

}
