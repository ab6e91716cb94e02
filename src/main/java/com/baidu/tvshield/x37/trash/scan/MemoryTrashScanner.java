/*
 * Reports running processes as memory trash, but only when the last memory clean is more than four
 * hours old; otherwise the first call finishes the scan with no items. The first call on a stale
 * cache starts an asynchronous process scan through ProcessCleaner and returns null. The
 * listener's progress callbacks drive progress up to 80, and onScanFinished stores the list and a
 * per-item step for the remaining 20. Later calls turn one ProcessInfo per call into a
 * MemoryTrashItem, then cache the results and finish.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;

import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.x37.trash.item.MemoryTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.process.ProcessCleaner;
import com.baidu.tvshield.x37.trash.process.ProcessInfo;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;

import java.util.List;

public class MemoryTrashScanner extends TrashScanner {
    private static final boolean debug = EnvConfig.debug;

    private List<ProcessInfo> memoryItems;
    private int progressStep;
    private int nextIndex;
    private boolean requested;

    public MemoryTrashScanner(Context context) {
        super(context, new String[0]);
        if (debug) {
            Logger.logInfo("T_SCN.MT", "MediaScanner init");
        }
    }

    @Override
    public void onStart() {
        if (debug) {
            Logger.logDebug("T_SCN.MT", "MediaScanner onStart... state=" + this.state);
        }
        if (this.state != 1) {
            this.state = 1;
        }
    }

    /**
     * 4 * 60 * 60 * 1000 is 14,400,000 ms, so a clean within the last four hours counts as fresh
     * and the scan is skipped.
     */
    private boolean isCacheStale() {
        long lastTime = TrashPrefs.getLastMemoryCleanTime(this.context);
        return (System.currentTimeMillis() - lastTime > 4 * 60 * 60 * 1000L);
    }

    @Override
    public TrashItem nextItem() {
        if (debug) {
            Logger.logDebug("T_SCN.MT", "MemoryTrashScanner:getNext");
        }
        if (!isCacheStale()) {
            this.state = 2;
            this.progress = 100;
            if (debug) {
                Logger.logDebug("T_SCN.MT", "MemoryTrashScanner:finish");
            }
            return null;
        }
        if (null == this.memoryItems) {
            // requested makes sure scanProcesses is called once. Until onScanFinished assigns
            // memoryItems, every call returns null.
            if (!this.requested) {
                ProcessCleaner.getInstance(context).scanProcesses(new ScanListener());

                this.requested = true;
            }
            return null;
        } else if (this.nextIndex < this.memoryItems.size()) {
            ProcessInfo info = this.memoryItems.get(this.nextIndex);
            this.nextIndex++; // proceed
            this.currentPath = info.label;

            if (this.progress <= 100 - this.progressStep) {
                this.progress += this.progressStep;
            }
            // memorySize is scaled by 1024 into the item's size.
            long mem = info.memorySize * 1024L;
            MemoryTrashItem result = new MemoryTrashItem();
            result.packageName = info.packageName;
            result.appName = info.label;
            result.size = mem;
            super.addItem(result);
            return result;
        } else {
            TrashScanCache.cacheScanResult(this.items);
            this.state = 2;
            this.progress = 100;
            this.memoryItems = null;
            if (debug) {
                Logger.logDebug("T_SCN.MT", "MemoryTrashScanner finish...");
            }
            return null;
        }
    }

    private class ScanListener implements com.baidu.tvshield.x37.trash.process.ScanListener {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onProgress(ProcessInfo info, int percent) {
            MemoryTrashScanner.this.currentPath = info.label;
            // Scan progress fills 0 to 80; for example, 50 percent becomes 40.
            MemoryTrashScanner.this.progress = (int) (percent * 0.8F);
        }

        @Override
        public void onScanFinished(List<ProcessInfo> memoryList) {
            if (debug) {
                Logger.logDebug("T_SCN.MT", "memory Trash:" + memoryList.size());
            }

            MemoryTrashScanner.this.memoryItems = memoryList;
            int step;
            int length = memoryList.size();
            // The step spreads the last 20 points over the items. 3 processes give round(6.67)=7,
            // 50 processes give round(0.4)=0, which is raised to 1, and an empty list gets 20.
            if (0 == length) {
                step = 20;
            } else {
                step = Math.round(20 / (float) length);
            }
            MemoryTrashScanner.this.progressStep = (step < 1) ? 1 : step;
        }

        @Override
        public void onListReady(List<ProcessInfo> memoryList) {
        }
    }
}
