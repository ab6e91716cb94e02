/*
 * Base for each trash database task. A subclass supplies the type id, sub type, local version and
 * the way to import a file. This class stores the check time and update interval in DbConfigs
 * under the task's key.
 */
package com.baidu.tvshield.x37.trash.core;

import android.content.Context;

import com.baidu.tvshield.x37.trash.dbupdate.DbConfigs;
import com.baidu.tvshield.x37.trash.dbupdate.DbFileInfo;

import java.io.File;

public abstract class TrashModule {
    /**
     * Used as the DbConfigs key, so two modules with the same key share their stored times.
     */
    public String key;
    public DbFileInfo dbFileInfo;
    public long validityMillis;
    public int serverDbVersion;
    public long size;
    public String url;
    public String md5;

    public abstract int getDbVersion(Context context);

    public abstract void setDbVersion(Context context, int i);

    public abstract int getSubType(Context context);

    public abstract int getTypeId();

    public abstract boolean updateFromFile(Context context, File file);

    public TrashModule(String name) {
        this.key = name;
        // The default validity is 604800000 ms, which is 7 days.
        this.validityMillis = 604800000;
    }

    /**
     * A stored interval under the module key wins. Otherwise validityMillis is used.
     */
    public long getSavedTime(Context context) {
        return DbConfigs.getDbUpdateInterval(context, this.key, this.validityMillis);
    }

    /**
     * This returns 0 when the task has never recorded a run.
     */
    public long getSavedValue(Context context) {
        return DbConfigs.getDbCheckTime(context, this.key, 0);
    }

    public void saveTime(Context context, long curTime) {
        // getSavedValue reads back the time stored here.
        DbConfigs.setDbCheckTime(context, this.key, curTime);
    }

    public boolean isAvailable(Context context) {
        // Always true here, and subclasses may override it.
        return true;
    }

    /**
     * Empty here, and subclasses may override it.
     */
    public void onScanChanged(Context context, boolean isEnabled) {
    }

    /**
     * null means the task has no data file. Subclasses override this.
     */
    public File getDbFile(Context context) {
        return null;
    }
}
