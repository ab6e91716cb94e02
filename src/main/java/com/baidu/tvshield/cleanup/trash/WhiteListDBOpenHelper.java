/*
 * Opens a shared SQLite database holding one table that maps APK paths to version strings. Access
 * goes through a reference-counted singleton: each getInstance adds a reference, and each release
 * removes one. When the count reaches zero, the helper is closed and dropped, so the next
 * getInstance creates a new one.
 */
package com.baidu.tvshield.cleanup.trash;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WhiteListDBOpenHelper extends SQLiteOpenHelper {

    private static final boolean debug = EnvConfig.debug;
    /**
     * Counts the getInstance calls not yet matched by release; it lives on the instance, so a
     * newly created helper starts again from zero.
     */
    private AtomicInteger refCount = new AtomicInteger(0);
    private static WhiteListDBOpenHelper instance;

    private WhiteListDBOpenHelper(Context context) {
        super(context, "apk_white_list.db", null, 1);
    }

    public static synchronized WhiteListDBOpenHelper getInstance(Context context) {
        WhiteListDBOpenHelper helper = instance;
        if (helper == null) {
            synchronized (WhiteListDBOpenHelper.class) {
                helper = instance;
                if (helper == null) {
                    helper = new WhiteListDBOpenHelper(context);
                    instance = helper;
                }
            }
        }
        helper.refCount.incrementAndGet();
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (debug) {
            Logger.logDebug("WhiteListDBOpenHelper", "onCreate DB");
        }
        // apk_path is the primary key, so each path holds at most one version.
        db.execSQL("CREATE TABLE IF NOT EXISTS apkwhitelist (apk_path TEXT PRIMARY KEY,apk_version TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads every row into a map from path to version; an empty table gives an empty map.
     */
    public HashMap<String, String> getWhiteList() {
        SQLiteDatabase db = getWritableDatabase();
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = db.query("apkwhitelist", new String[]{
                        "apk_path", "apk_version"}, null,
                null, null, null, null);
        while (cursor.moveToNext()) {
            result.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return result;
    }

    public static synchronized void release() {
        WhiteListDBOpenHelper helper = instance;
        if (helper != null) {
            int remain = helper.refCount.decrementAndGet();
            // Using <= 0 means that an extra release still closes the helper and clears the
            // singleton.
            if (remain <= 0) {
                helper.close();
                instance = null;
            }
        }
    }

}
