/*
 * Process-wide singleton that checks for empty keys before passing SharedPreferences reads and
 * writes on to SharedPrefsStore. The Context and preference file name come in on every call, so
 * the manager holds no preference state of its own. Writers return silently on a null or empty
 * key, and readers return the caller's default instead; logging runs only when DEBUG is true.
 */
package com.baidu.tvshield.x37.trash.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

public class SharedPrefsManager {
    private static final String TAG = "SharedPrefsManager";
    /**
     * volatile makes the instance assigned inside the synchronized block visible to threads that
     * take the unsynchronized first check.
     */
    private static volatile SharedPrefsManager instance = null;
    private static final boolean DEBUG = EnvConfig.debug & false;// 开发调试开关

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second check stops two threads that both saw null from each creating an instance.
     */
    public static SharedPrefsManager getInstance() {
        if (instance == null) {
            synchronized (SharedPrefsManager.class) {
                if (instance == null) {
                    instance = new SharedPrefsManager();
                }
            }
        }

        return instance;
    }

    public void putInt(final Context context, final String prefsFile, final String key, final int value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "putInt , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        // TextUtils.isEmpty covers both null and "", so such keys are dropped without touching the
        // file.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPrefsStore.putInt(context, prefsFile, key, value);
    }

    public void putLong(final Context context, final String prefsFile, final String key, final long value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "putLong , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPrefsStore.putLong(context, prefsFile, key, value);
    }

    public void putString(final Context context, final String prefsFile, final String key, final String value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "putString , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        // A null value reaches Editor.putString, which treats it the same as removing the key.
        SharedPrefsStore.putString(context, prefsFile, key, value);
    }

    public int getInt(final Context context, final String prefsFile, final String key, final int value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "getInt , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        // Here value is the default: for a null or empty key it is returned without reading the
        // file, so getInt(ctx, f, "", 5) gives 5.
        if (TextUtils.isEmpty(key)) {
            return value;
        }

        return SharedPrefsStore.getInt(context, prefsFile, key, value);
    }

    public long getLong(final Context context, final String prefsFile, final String key, final long value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "getLong , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        if (TextUtils.isEmpty(key)) {
            return value;
        }

        return SharedPrefsStore.getLong(context, prefsFile, key, value);
    }

    public String getString(final Context context, final String prefsFile, final String key, final String value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "getString , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        if (TextUtils.isEmpty(key)) {
            return value;
        }

        return SharedPrefsStore.getString(context, prefsFile, key, value);
    }

    public boolean getBoolean(final Context context, final String prefsFile, final String key, final boolean value) {
        if (DEBUG) {
            Logger.logDebug(TAG, "getBoolean , prefsFile =  " + prefsFile + ", key = " + key + ", value =" + value);
        }

        // The same default rule applies; a stored value of another type makes the
        // SharedPreferences getter throw ClassCastException.
        if (TextUtils.isEmpty(key)) {
            return value;
        }

        return SharedPrefsStore.getBoolean(context, prefsFile, key, value);

    }

    public void remove(final Context context, final String prefsFile, final String key) {
        if (DEBUG) {
            Logger.logDebug(TAG, "remove , prefsFile =  " + prefsFile + ", key = " + key);
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPrefsStore.remove(context, prefsFile, key);
    }
}
