/*
 * Wraps one shared SQLite database whose apkwhitelist table maps an APK path to a version string.
 * Callers get the helper through getInstance, which counts each call, read the whole table with
 * queryWhiteList, and match each getInstance with one release. The connection is closed and the
 * shared instance dropped once that count reaches zero.
 */
package com.baidu.tvshield.trash;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkWhiteListDbHelper extends SQLiteOpenHelper {

    private static final boolean DEBUG = EnvConfig.debug;

    private static ApkWhiteListDbHelper instance;

    /**
     * Number of getInstance calls not yet matched by release; all callers share it because there
     * is only one instance.
     */
    private AtomicInteger openCount = new AtomicInteger(0);

    public static synchronized ApkWhiteListDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ApkWhiteListDbHelper.class) {
                if (instance == null) {
                    instance = new ApkWhiteListDbHelper(context);
                }
            }
        }
        // Counted on every call, including the one that creates the instance, so each caller must
        // call release exactly once.
        instance.openCount.incrementAndGet();
        return instance;
    }


    private ApkWhiteListDbHelper(Context context) {
        super(context, "apk_white_list.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Logger.logDebug("WhiteListDBOpenHelper", "onCreate DB");
        }
        // apk_path is the primary key, so each path appears at most once and queryWhiteList's map
        // loses nothing to key collisions.
        db.execSQL("CREATE TABLE IF NOT EXISTS apkwhitelist (" +
                "apk_path TEXT PRIMARY KEY," +
                "apk_version TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public HashMap<String, String> queryWhiteList() {
        HashMap<String, String> result = new HashMap<>();
        SQLiteDatabase db = getWritableDatabase();
        // No selection or ordering, so every row is loaded; an empty table yields an empty map.
        Cursor cursor = db.query("apkwhitelist", new String[]{"apk_path", "apk_version"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            result.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return result;
    }

    public static synchronized void release() {
        if (instance == null) {
            return;
        }

        // Two getInstance calls followed by one release leave the count at 1 and the database
        // open; the second release closes it, and the next getInstance builds a fresh helper.
        if (instance.openCount.decrementAndGet() <= 0) {
            instance.close();
            instance = null;
        }
    }
}
