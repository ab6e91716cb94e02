package com.baidu.tvshield.x37.trash.util;

import android.content.Context;
import android.os.SystemClock;

import com.baidu.tvshield.cleanup.trash.UpdateInfoManager;
import com.baidu.tvshield.x37.trash.alarm.TrashTask;
import com.baidu.tvshield.x37.trash.update.UpdateNotifier;

import java.io.File;

public class AppDataTask extends TrashTask {
    public AppDataTask() {
        super("appdata_sdk");
    }

    @Override
    public int getStoredValue(Context context) {
        return Preferences.getStoredValue(context);
    }

    @Override
    public void setStoredValue(Context context, int value) {
        Preferences.setStoredValue(context, value);
    }

    @Override
    public int getTypeId() {
        return 12376;
    }

    @Override
    public int getPriority(Context context) {
        return 1;
    }

    @Override
    public boolean importFile(Context context, File f) {
        // The elapsedRealtime suffix stores each import under a new key, so earlier entries are
        // not overwritten.
        String key = "AppDataUpdateDbInfo" + SystemClock.elapsedRealtime();
        boolean result = UpdateInfoManager.getInstance(context).save(key, f.getAbsolutePath());
        // Listeners are notified only when the save succeeded.
        if (result) {
            UpdateNotifier.notifyUpdated(context);
        }
        return result;
    }

    @Override
    public File getDataFile(Context context) {
        // Only the path is returned. The file may not exist yet.
        return context.getDatabasePath("appdata.db");
    }
}
