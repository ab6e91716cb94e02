/*
 * Looks up leftover trash for packages queued through attachExtraData, one package per fetchNext
 * call, using database helpers inherited from AppTrashScanner. The database and its index, path
 * mapper and lookup are opened lazily on the first queued package. finishScan releases them and
 * saves the size cache once the queue is empty. Queuing a package after the scan has finished sets
 * state back to 1, so the next fetchNext reopens everything.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.baidu.tvshield.cleanup.trash.TrashSizeCache;
import com.baidu.tvshield.x37.trash.db.AppTrashIndex;
import com.baidu.tvshield.x37.trash.db.AppTrashLookup;
import com.baidu.tvshield.x37.trash.db.PathMapper;
import com.baidu.tvshield.x37.trash.db.TrashDatabase;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Logger;

import java.io.File;
import java.util.LinkedList;

public class UninstallTrashScanner extends AppTrashScanner<String> {
    private LinkedList<String> pendingPackages;
    private TrashSizeCache sizeCalculator;

    public UninstallTrashScanner(Context context, String[] filters) {
        super(context, filters);
        enabled = false;
        pendingPackages = new LinkedList<>();
    }

    @Override
    public void attachExtraData(Bundle extra) {
        if (null == extra) {
            if (debug) Logger.log("T_SCN.AA.AT", "attachExtraData: no extra to enqueue!");
            return;
        }
        String pkgName = extra.getString("scan_package");
        if (null == pkgName) {
            if (debug) Logger.log("T_SCN.AA.AT", "attachExtraData: pkgName is null");
        } else {
            if (debug)
                Logger.log("T_SCN.AA.AT", "attachExtraData: pkg name(" + pkgName + ") is ok, so enqueue and reset state..");
            pendingPackages.add(pkgName);
            if (1 != state) {
                state = 1;
                progress = 1;
            }
        }
    }

    @Override
    protected long computeFileSize(File file, int flags) {
        // Relies on sizeCalculator, which fetchNext sets before createTrashItem can size any file.
        return sizeCalculator.getFileSize(file, -1L, flags);
    }

    @Override
    protected void setItemPackage(TrashItem item, String pkg) {
        item.pkgName = pkg;
    }

    @SuppressLint("NewApi")
    @Override
    public TrashItem fetchNext() {
        String pkg = pendingPackages.pollFirst();
        if (null != pkg) {
            if (debug) Logger.log("T_SCN.AA.AT", "Package Name is " + pkg + " and try find.");
            if (null == database) {
                database = new TrashDatabase(context);
                // Without the trash table the scan ends at once, and any other queued packages
                // stay in the queue.
                if (!database.tableExists()) {
                    if (debug) Logger.log("T_SCN.AA.AT", "Table not existed, so end scan appTrash!");
                    return finishScan();
                }
                index = new AppTrashIndex(database, context);
                pathMapper = new PathMapper(database);
                lookup = new AppTrashLookup(database);
            }
            if (null == sizeCalculator) {
                sizeCalculator = TrashSizeCache.getInstance();
            }
            // One package is consumed per call, whatever createTrashItem returns.
            TrashItem item = createTrashItem(index.find(pkg), pkg);
            return item;
        } else {
            return finishScan();
        }
    }

    /**
     * Closes the database and nulls its helpers so a later queued package reopens them. It then
     * saves the size cache if it changed and marks the scan finished with progress 100.
     */
    private TrashItem finishScan() {
        if (null != database) {
            database.close();
            database = null;
            index = null;
            pathMapper = null;
            lookup = null;
        }
        if (null != sizeCalculator) {
            sizeCalculator.saveIfChanged();
            sizeCalculator = null;
        }
        progress = 100;
        state = 2;
        if (debug)
            Logger.log("T_SCN.AA.AT", "Due to no package name in the queue, then scan uninstall trash finished..");
        return null;
    }

    @Override
    public void onStart() {
        if (1 != state) state = 1;
    }
}
