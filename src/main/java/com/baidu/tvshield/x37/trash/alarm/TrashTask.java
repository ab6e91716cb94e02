package com.baidu.tvshield.x37.trash.alarm;

import android.content.Context;

import com.baidu.tvshield.x37.trash.settings.TrashConfig;
import com.baidu.tvshield.x37.trash.settings.TrashPrefs;

import java.io.File;

public abstract class TrashTask {
    public String name;
    public TrashConfig config;
    public long validityMillis;
    public int state;
    public long lastTime;
    public String label;
    public String tag;

    public abstract int getStoredValue(Context context);

    public abstract void setStoredValue(Context context, int i);

    public abstract int getPriority(Context context);

    public abstract int getTypeId();

    public abstract boolean importFile(Context context, File file);

    public TrashTask(String name) {
        this.name = name;
        // The default validity is 604800000 ms, which is 7 days.
        this.validityMillis = 604800000;
    }

    /**
     * A stored interval under the task name wins. Otherwise validityMillis is used.
     */
    public long getIntervalMillis(Context context) {
        return TrashPrefs.getLong(context, this.name, this.validityMillis);
    }

    /**
     * This returns 0 when the task has never recorded a run.
     */
    public long getLastRunTime(Context context) {
        return TrashPrefs.getStoredLong(context, this.name, 0);
    }

    public void setLastRunTime(Context context, long curTime) {
        TrashPrefs.setLong(context, this.name, curTime);
    }

    public boolean isEnabled(Context context) {
        return true;
    }

    public void onToggle(Context context, boolean isEnabled) {
    }

    /**
     * null means the task has no data file. Subclasses override this.
     */
    public File getDataFile(Context context) {
        return null;
    }
}
