package com.baidu.tvshield.trash.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;

/**
 * Process-wide singleton that forwards reads and writes to SharedPrefsHelper. Every method ignores
 * a null or empty key.
 */
public class SharedPrefsManager {
    // SP manager 
    private static volatile SharedPrefsManager instance;
    private static final boolean debugEnabled = Config.DEBUG && false;

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static SharedPrefsManager getInstance() {
        if (null == instance) {
            synchronized(SharedPrefsManager.class) {
                if (null == instance) {
                    instance = new SharedPrefsManager();
                }
            }
        }

        return instance;
    }

    public void putInt(Context context, String prefsFile, String key, int value) {
        if (debugEnabled) { 
            Logger.debug("SharedPrefsManager", "putInt , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }
        // A null or empty key is silently dropped, so nothing is written.
        if (!TextUtils.isEmpty(key)) {
            SharedPrefsHelper.putInt(context, prefsFile, key, value);
        }
    }

    public void putLong(Context context, String prefsFile, String key, long value) {
        if (debugEnabled) { 
            Logger.debug("SharedPrefsManager", "putLong , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }
        if (!TextUtils.isEmpty(key)) {
            SharedPrefsHelper.putLong(context, prefsFile, key, value);
        }
    }

    public void putString(Context context, String prefsFile, String key, String value) {
        if (debugEnabled) {
            Logger.debug("SharedPrefsManager", "putString , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }
        if (!TextUtils.isEmpty(key)) {
            SharedPrefsHelper.putString(context, prefsFile, key, value);
        }
    }

    public int getInt(Context context, String prefsFile, String key, int defValue) {
        if (debugEnabled) {
            // Here "value" logs the default passed in, not the stored value.
            Logger.debug("SharedPrefsManager", "getInt , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + defValue);
        }
        // A null or empty key returns defValue without touching the file.
        return !TextUtils.isEmpty(key) ? SharedPrefsHelper.getInt(context, prefsFile, key, defValue) : defValue;
    }

    public long getLong(Context context, String prefsFile, String key, long defValue) {
        if (debugEnabled) {
            Logger.debug("SharedPrefsManager", "getLong , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + defValue);
        }
        return !TextUtils.isEmpty(key) ? SharedPrefsHelper.getLong(context, prefsFile, key, defValue) : defValue;
    }

    public String getString(Context context, String prefsFile, String key, String defValue) {
        if (debugEnabled) {
            Logger.debug("SharedPrefsManager", "getString , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + defValue);
        }
        return !TextUtils.isEmpty(key) ? SharedPrefsHelper.getString(context, prefsFile, key, defValue) : defValue;
    }

    public boolean getBoolean(Context context, String prefsFile, String key, boolean defValue) {
        if (debugEnabled) {
            Logger.debug("SharedPrefsManager", "getBoolean , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + defValue);
        }
        return !TextUtils.isEmpty(key) ? SharedPrefsHelper.getBoolean(context, prefsFile, key, defValue) : defValue;
    }

    /**
     * Removes nothing when the key is null or empty.
     */
    public void remove(Context context, String prefsFile, String key) {
        if (debugEnabled) {
            Logger.debug("SharedPrefsManager", "remove , prefsFile =  " + prefsFile + ", key = " + key);
        }
        if (!TextUtils.isEmpty(key)) {
            SharedPrefsHelper.remove(context, prefsFile, key);
        }
    }
}
