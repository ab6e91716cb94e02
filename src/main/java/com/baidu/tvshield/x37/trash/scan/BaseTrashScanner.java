/*
 * Shared base for trash scanners driven by repeated getNext calls. Subclasses implement fetchNext
 * and update state, progress and currentPath, while reported items collect in results for
 * getResults and markSelected.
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

public abstract class BaseTrashScanner {

    protected static final boolean debug = EnvConfig.debug;
    protected int progress = 0;
    protected String currentPath = "";
    // 1 while scanning, 2 once finished
    protected int state = 0;
    /**
     * Items reported by subclasses through addResult; getResults hands out copies of this list.
     */
    protected final ArrayList<TrashItem> results;
    protected Context context;
    protected String[] filters;
    public boolean enabled = true;

    public BaseTrashScanner(Context context, String[] filters) {
        this.context = context;
        this.filters = filters;
        results = new ArrayList<TrashItem>();
    }

    abstract TrashItem fetchNext();

    /**
     * In debug builds any failure from fetchNext is logged and rethrown wrapped in
     * AndroidRuntimeException; otherwise it propagates unchanged.
     */
    public TrashItem getNext() {
        TrashItem ret;
        if (debug) {
            try {
                ret = fetchNext();
            } catch (Throwable t) {
                Logger.logErrorWithException("T_SCN", "Except:", t);
                throw new AndroidRuntimeException("\u7ebf\u4e0a\u4e0d\u4f1a\u51fa\u6b21\u95ee\u9898!", t);
            }
        } else {
            ret = fetchNext();
        }
        return ret;
    }

    public final boolean isFinished() {
        return 2 == state;
    }

    /**
     * Returns a copy of the results only once the scan has started or finished; while state is
     * still 0 it returns null.
     */
    public final ArrayList<TrashItem> getResults() {
        ArrayList<TrashItem> result = null;
        if (1 == state || 2 == state) {
            result = new ArrayList<>(results);
        }
        return result;
    }

    public abstract void onStart();

    public void attachExtraData(Bundle extra) {
    }

    public final int getProgress() {
        return progress;
    }

    public final String getCurrentPath() {
        return currentPath;
    }

    protected void addResult(TrashItem item) {
        results.add(item);
    }

    public void clearResults() {
        results.clear();
    }
    /////////////////////////////////////////////// MarkSelected

    public void markSelected(TrashItem result) {
        // The binary search assumes results are in ascending itemId order, so items added out of
        // that order may not be found. With duplicate itemIds only one matching entry is marked.
        int index = Collections.binarySearch(results, result,
                priorityComparator);
        if (index >= 0) {
            final TrashItem item = results.get(index);
            item.selected = true;
        }
    }

    /**
     * Orders items by itemId ascending, which is the ordering markSelected searches by.
     */
    private Comparator<TrashItem> priorityComparator = new Comparator<TrashItem>() {
        @Override
        public int compare(TrashItem lhs, TrashItem rhs) {
            return comparePriority(lhs, rhs);
        }

        int comparePriority(TrashItem l, TrashItem r) {
            return l.itemId > r.itemId ? 1 : l.itemId < r.itemId ? -1 : 0;
        }
    };
}
