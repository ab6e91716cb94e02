/*
 * The trash module for the app data database. It stores its version in TrashPrefs, places its file
 * at appdata.db in the app's database directory, and hands downloaded files to
 * TrashScanManager.updateDatabase. Its key "appdata_sdk" names its entries in DbConfigs through
 * TrashModule.
 */
package com.baidu.tvshield.x37.trash.common;

import android.content.Context;
import android.os.SystemClock;

import com.baidu.tvshield.trash.TrashScanManager;
import com.baidu.tvshield.x37.trash.core.TrashModule;

import java.io.File;

public class AppDataModule extends TrashModule {
    public AppDataModule() {
        super("appdata_sdk");
    }

    @Override
    public int getDbVersion(Context context) {
        return TrashPrefs.getAppDataDbVersion(context);
    }

    @Override
    public void setDbVersion(Context context, int value) {
        TrashPrefs.setAppDataDbVersion(context, value);
    }

    @Override
    public int getTypeId() {
        return 12376;
    }

    @Override
    public int getSubType(Context context) {
        // Always 1, whatever the context.
        return 1;
    }

    @Override
    public boolean updateFromFile(Context context, File f) {
        // The elapsedRealtime suffix stores each import under a new key, so earlier entries are
        // not overwritten.
        String key = "AppDataUpdateDbInfo" + SystemClock.elapsedRealtime();
        // The boolean is updateDatabase's result, passed through unchanged.
        return TrashScanManager.getInstance(context).updateDatabase(key, f.getAbsolutePath());
    }

    @Override
    public File getDbFile(Context context) {
        // Only the path is returned. The file may not exist yet.
        return context.getDatabasePath("appdata.db");
    }
}
