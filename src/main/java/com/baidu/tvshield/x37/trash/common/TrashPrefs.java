/*
 * Typed getters and setters for the trash engine's settings, all stored in the prefs file
 * "trash_prefs" through the shared SharedPrefsManager instance. Each pair uses one fixed key, and
 * each getter supplies its own default when the key is absent.
 */
package com.baidu.tvshield.x37.trash.common;

import android.content.Context;

import com.baidu.tvshield.x37.trash.prefs.SharedPrefsManager;

/**
 * The trash engine's stored values, kept in one prefs file through SharedPrefsManager.
 */
public class TrashPrefs {
    private static final String PREFS_FILE = "trash_prefs";

    private static SharedPrefsManager prefs() {
        return SharedPrefsManager.getInstance();
    }

    public static long getSizeReportTime(Context ctx) {
        // 0 until updateSizeReportTime has run once.
        return prefs().getLong(ctx, PREFS_FILE, "size_report_time", 0L);
    }

    public static void updateSizeReportTime(Context ctx) {
        // Stores the current wall-clock time in milliseconds, so a change to the device clock
        // shifts it.
        prefs().putLong(ctx, PREFS_FILE, "size_report_time", System.currentTimeMillis());
    }

    public static boolean isPathSizeReportEnabled(Context ctx) {
        return prefs().getBoolean(ctx, PREFS_FILE, "path_size_report", false);
    }

    public static void setTrashItemId(Context ctx, int id) {
        prefs().putInt(ctx, PREFS_FILE, "trash_item_id", id);
    }

    public static int getInitialNonZeroOddNumber(Context ctx) {
        // -1 means the value was never stored, since the getter falls back to it.
        return prefs().getInt(ctx, PREFS_FILE, "initial_odd_number", -1);
    }

    public static void setInitialNonZeroOddNumber(Context ctx, int value) {
        prefs().putInt(ctx, PREFS_FILE, "initial_odd_number", value);
    }

    public static int getMultiplierNonZeroOddNumber(Context ctx) {
        // Same -1 default as the initial value.
        return prefs().getInt(ctx, PREFS_FILE, "multiplier_odd_number", -1);
    }

    public static void setMultiplierNonZeroOddNumber(Context ctx, int value) {
        prefs().putInt(ctx, PREFS_FILE, "multiplier_odd_number", value);
    }

    public static long getLastMemoryCleanTime(Context ctx) {
        return prefs().getLong(ctx, PREFS_FILE, "last_memory_clean_time", 0L);
    }

    public static void setLastMemoryCleanTime(Context ctx, long time) {
        prefs().putLong(ctx, PREFS_FILE, "last_memory_clean_time", time);
    }

    public static long getTrashTypeSizeCache(Context ctx, int type) {
        // One key per type, so type 3 is stored as "trash_type_size_3". A type that was never
        // cached reads 0.
        return prefs().getLong(ctx, PREFS_FILE, "trash_type_size_" + type, 0L);
    }

    public static void setTrashTypeSizeCache(Context ctx, int type, long size) {
        prefs().putLong(ctx, PREFS_FILE, "trash_type_size_" + type, size);
    }

    public static int getAppDataDbVersion(Context ctx) {
        // 0 means no version was ever stored. AppDataModule reads and writes this as its database
        // version.
        return prefs().getInt(ctx, PREFS_FILE, "appdata_db_version", 0);
    }

    public static void setAppDataDbVersion(Context ctx, int version) {
        prefs().putInt(ctx, PREFS_FILE, "appdata_db_version", version);
    }

    public static String getCrashedApks(Context ctx) {
        // null when no value was stored.
        return prefs().getString(ctx, PREFS_FILE, "crashed_apks", null);
    }

    public static void setCrashedApks(Context ctx, String apks) {
        prefs().putString(ctx, PREFS_FILE, "crashed_apks", apks);
    }

    public static String getLastCrashedApk(Context ctx) {
        // null when nothing was stored.
        return prefs().getString(ctx, PREFS_FILE, "last_crashed_apk", null);
    }

    public static void setLastCrashedApk(Context ctx, String apk) {
        prefs().putString(ctx, PREFS_FILE, "last_crashed_apk", apk);
    }
}
