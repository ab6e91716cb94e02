/*
 * Scans app data trash for package names queued through attachExtraData, one package per nextItem
 * call, using the rule-matching scan of AbstractTrashScanner. The database and its three rule
 * tables are opened lazily on the first queued package, and the FileSizeCache is fetched at the
 * same time. finishScan releases both when the queue is empty or the tables are missing. Queueing
 * a package after a finished scan reopens everything on the next call, because finishScan sets
 * them to null.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.baidu.tvshield.trash.FileSizeCache;
import com.baidu.tvshield.x37.trash.database.AppCacheTable;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.database.AppInfoTable;
import com.baidu.tvshield.x37.trash.database.AppScanTable;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.util.LinkedList;

public class PackageTrashScanner extends AbstractTrashScanner<String> {

    private LinkedList<String> pendingPackages;
    private FileSizeCache sizer;

    public PackageTrashScanner(Context context, String[] mPkgFilter) {
        super(context, mPkgFilter);
        this.keepAll = false;
        this.pendingPackages = new LinkedList<String>();
    }

    @Override
    public void attachExtraData(Bundle extra) {
        if (null == extra) {
            if(debug) {
                Logger.logDebug("T_SCN.AA.AT", "attachExtraData: no extra to enqueue!");
            }
            return;
        }

        // Only the scan_package string is used. A missing Bundle or key leaves the queue and state
        // unchanged.
        String pkgName = extra.getString("scan_package");
        if (null == pkgName) {
            if(debug) {
                Logger.logDebug("T_SCN.AA.AT", "attachExtraData: pkgName is null");
            }
            return;
        }

        if(debug) {
            Logger.logDebug("T_SCN.AA.AT", "attachExtraData: pkg name(" + pkgName + ") is "
                    + "ok, so enqueue and reset state..");
        }
        this.pendingPackages.add(pkgName);
        // Re-arms an unstarted or finished scanner, so isDone reports false until the new package
        // has been processed.
        if (1 != this.state) {
            this.state = 1;
            this.progress = 1;
        }
    }

    @Override
    protected long getFileSize(File file, int depth) {
        // Relies on sizer having been set in nextItem before scan runs. It is null before the
        // first package and after finishScan.
        return this.sizer.getFileSize(file, -1L, depth);
    }

    @Override
    protected void attachKey(TrashItem item, String name) {
        item.packageName = name;
    }

    @Override
    @SuppressLint("NewApi")
    public TrashItem nextItem() {
        // Each call handles at most one package, and an empty queue ends the scan.
        String pkgName = this.pendingPackages.pollFirst();
        if (pkgName != null) {
            if(debug) {
                Logger.logDebug("T_SCN.AA.AT","Package Name is " + pkgName + " and try find.");
            }
            if (null == this.database) {
                this.database = new AppDataDbOpenHelper(this.context);
                if (!database.checkTables()) {
                    if(debug) {
                        Logger.logDebug("T_SCN.AA.AT","Table not existed, so end scan appTrash!");
                    }
                    return finishScan();
                }
                this.groupRules = new AppInfoTable(this.database, this.context);
                this.itemRules = new AppScanTable(this.database);
                this.pathRules = new AppCacheTable(this.database);
            }
            // sizer initialize.
            if (null == this.sizer) {
                this.sizer = FileSizeCache.getInstance();
            }

            // find by package name
            return scan(this.groupRules.findByPackageName(pkgName), pkgName);
        }
        return finishScan();
    }

    /**
     * Closes the database, drops the rule tables and persists the size cache, then marks the scan
     * finished at 100. It always returns null.
     */
    private TrashItem finishScan() {
        // release resources ASAP
        if (null != this.database) {
            this.database.close();
            this.database = null;
            this.groupRules = null;
            this.itemRules = null;
            this.pathRules = null;
        }
        FileSizeCache sizer = this.sizer;
        if (null != sizer) {
            sizer.persistIfDirty();
            this.sizer = null;
        }
        this.progress = 100;
        this.state = 2;
        if(debug) {
            Logger.logDebug("T_SCN.AA.AT", "Due to no package name in the queue, then scan "
                    + "uninstall trash finished..");
        }
        return null;
    }

    @Override
    public void onStart() {
        if (1 != this.state) {
            this.state = 1;
        }
    }
}
