/*
 * Stores database-update bookkeeping in one shared preferences file through SharedPrefsManager:
 * the cached server datas list, when it was last fetched, and per-type check times, update
 * intervals and format versions. Per-type keys join the dbType string with a fixed prefix or
 * suffix, so each type gets its own entries and types never collide with the two global keys.
 */
package com.baidu.tvshield.x37.trash.dbupdate;

import android.content.Context;

import com.baidu.tvshield.x37.trash.prefs.SharedPrefsManager;

public class DbConfigs {

    /**
     * Every getter and setter here targets this one file name, so renaming it makes all reads fall
     * back to their defaults.
     */
    private static final String SHARED_PREFS_NAME = "ye_db_configs";
    private static final String KEY_DB_DATAS = "db_datas";
    private static final String KEY_DB_DATAS_LAST_CHECK_TIME = "db_datas_last_check_time";
    private static final String KEY_DB_FORMAT_VERSION_SUFFIX = "_db_format_version";

    /**
     * Read-only here: the key is dbType plus a fixed suffix, so type "x" reads
     * "x_db_update_interval". defValue is returned when nothing was stored.
     */
    public static long getDbUpdateInterval(Context context, String dbType, long defValue) {
        return SharedPrefsManager.getInstance().getLong(context, SHARED_PREFS_NAME, dbType
                + "_db_update_interval", defValue);
    }

    /**
     * Holds the JSON text of the server's datas array, which DbUpdateManager writes after each
     * successful query and parses back when no query is due.
     */
    public static String getDbDatas(Context context, String defValue) {
        return SharedPrefsManager.getInstance().getString(context, SHARED_PREFS_NAME,
                KEY_DB_DATAS, defValue);
    }

    public static void setDbDatas(Context context, String datas) {
        SharedPrefsManager.getInstance().putString(context, SHARED_PREFS_NAME, KEY_DB_DATAS, datas);
    }

    public static long getDbDatasLastCheckTime(Context context, long defValue) {
        return SharedPrefsManager.getInstance().getLong(context, SHARED_PREFS_NAME,
                KEY_DB_DATAS_LAST_CHECK_TIME, defValue);
    }

    public static void setDbDatasLastCheckTime(Context context, long time) {
        SharedPrefsManager.getInstance().putLong(context, SHARED_PREFS_NAME,
                KEY_DB_DATAS_LAST_CHECK_TIME, time);
    }

    /**
     * Uses a prefix rather than a suffix, so type "x" maps to "db_check_time_x", which is distinct
     * from that type's interval and format keys.
     */
    public static long getDbCheckTime(Context context, String dbType, long defValue) {
        return SharedPrefsManager.getInstance().getLong(context, SHARED_PREFS_NAME,
                "db_check_time_" + dbType, defValue);
    }

    public static void setDbCheckTime(Context context, String dbType, long time) {
        SharedPrefsManager.getInstance().putLong(context, SHARED_PREFS_NAME,
                "db_check_time_" + dbType, time);
    }

    /**
     * The key is dbType followed by "_db_format_version"; a type that was never set returns
     * defVersion.
     */
    public static int getDbFormatVersion(Context context, String dbType, int defVersion) {
        return SharedPrefsManager.getInstance().getInt(context, SHARED_PREFS_NAME,
                dbType + KEY_DB_FORMAT_VERSION_SUFFIX, defVersion);
    }

    public static void setDbFormatVersion(Context context, String dbType, int version) {
        SharedPrefsManager.getInstance().putInt(context, SHARED_PREFS_NAME,
                dbType + KEY_DB_FORMAT_VERSION_SUFFIX, version);
    }
}
