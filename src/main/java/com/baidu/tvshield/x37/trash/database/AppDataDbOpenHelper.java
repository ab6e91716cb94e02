/*
 * Keeps the appdata.db SQLite file open and in place; the file ships as an asset and no SQL here
 * builds its tables. The asset, and any replacement file, begins with two bytes that
 * readDecodeParams stores in TrashPrefs before the rest is copied into the database directory.
 * setupDb copies the asset when the stored format version is not 1, when the file is missing, or
 * when the stored db version is below 1. The constructor calls setupDb, probes the five expected
 * tables through checkTableExists, and copies again if the probe fails. updateDb swaps in a
 * downloaded file and keeps a .back copy, which it restores if the new file fails to copy or fails
 * the same table probe.
 */
package com.baidu.tvshield.x37.trash.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.dbupdate.DbConfigs;
import com.baidu.tvshield.x37.trash.net.AppDataUpdater;
import com.baidu.tvshield.x37.trash.net.FileCopier;
import com.baidu.tvshield.x37.trash.net.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppDataDbOpenHelper extends SQLiteOpenHelper {

    /**
     * Read once, when the class loads; every log call below is skipped unless it is true.
     */
    private static final boolean DEBUG = EnvConfig.debug;

    /**
     * Set by the constructor's last step and handed to the table classes through getDatabase, so
     * all of them share this one handle.
     */
    private SQLiteDatabase database;
    private Context context;

    public AppDataDbOpenHelper(Context context) {
        this(context, true);
    }

    /**
     * needCheckDb is false only for the helper that checkTableExists builds, so a probe never
     * starts another setupDb copy.
     */
    private AppDataDbOpenHelper(Context ctx
            , boolean needCheckDb) {
        // The version is read from prefs before setupDb runs. For example, a stored 0 is passed to
        // SQLiteOpenHelper as 1.
        super(ctx, "appdata.db", null, getCurrentVersion(ctx));
        this.context = ctx;

        // The tables are probed only when setupDb reports no fresh copy, and a failed probe calls
        // setupDb once more, with the probe's handle closed and the stored version cleared so that
        // it copies again.
        if (needCheckDb && !setupDb(ctx)) {
            if (!checkTables()) {
                close();
                TrashPrefs.setAppDataDbVersion(ctx, 0);
                setupDb(ctx);
            }
        }

        // Opening compares the file's version with the one given to super and may call onCreate,
        // onUpgrade or onDowngrade. Those only log, so the schema always comes from the copied
        // file.
        database = super.getWritableDatabase();

        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "Init Current DB version is "
                    + database.getVersion());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "onCreate");
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "onUpgrade");
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "onDowngrade");
        }
    }

    /**
     * Synchronized on the class, so two concurrent callers cannot copy over the same file at once.
     * Returns true only when a copy finished in this call; false means either the existing file
     * was kept or the copy failed.
     */
    public static synchronized boolean setupDb(Context ctx) {

        int f_version = DbConfigs.getDbFormatVersion(
                ctx, "appdata_sdk", -1);

        File dbPathFile = ctx.getDatabasePath("appdata.db");
        File dbPathDir = new File(dbPathFile.getParent());

        boolean success = false;

        if (f_version == 1 && dbPathFile.exists()) {
            try {
                int version = TrashPrefs.getAppDataDbVersion(ctx);
                // A value below 1 means the prefs were never written, or were reset to 0 by the
                // constructor after a failed table probe.
                if (version < 1) {

                    if (DEBUG) {
                        Logger.logDebug("AppDataDbOpenHelper"
                                , "app upgrade -> assets db extract");
                    }

                    // in this case, do not change f_version value.
                    copyDbFromAssets(ctx, dbPathDir);
                    TrashPrefs.setAppDataDbVersion(
                            ctx, 1);
                    success = true;
                }
            } catch (IOException e) {
                if (DEBUG) {
                    Logger.logWarnWithException("AppDataDbOpenHelper"
                            , "failed to copy db file", e);
                }
            }
        } else {
            // Reached when the format version is not 1 (it is -1 when unset) or the file is
            // missing. mkdirs is needed because the database directory may not exist yet.
            try {
                dbPathDir.mkdirs();
                copyDbFromAssets(ctx, dbPathDir);
                // Both versions are written only after the copy succeeds. After an IOException
                // they stay as they were, so the next call tries the copy again.
                DbConfigs.setDbFormatVersion(ctx
                        , "appdata_sdk", 1);
                TrashPrefs.setAppDataDbVersion(
                        ctx, 1);
                success = true;
            } catch (IOException e) {
                if (DEBUG) {
                    Logger.logWarnWithException("AppDataDbOpenHelper"
                            , "failed to copy db file", e);
                }
            }
        }

        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "setup db: get_f_version="
                    + f_version + ", isSetup=" + success);
        }

        return success;
    }

    /**
     * Consumes exactly the two leading bytes, leaving the stream just past them so the caller
     * copies only the remainder. A short read, including -1 at the end of the stream, returns
     * false and stores nothing.
     */
    private static boolean readDecodeParams(Context ctx, final InputStream inputStream) {
        final byte[] decodeParams = new byte[2];

        try {
            // read and save
            if (2 != inputStream.read(decodeParams)) {
                if (DEBUG) {
                    Logger.logDebug("AppDataDbOpenHelper"
                            , "readDecodeParam size != 2");
                }
                return false;
            }
        } catch (IOException e) {
            if (DEBUG) {
                Logger.logWarnWithException("AppDataDbOpenHelper", "error: ", e);
            }
            return false;
        }

        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper"
                    , "encode params = " + decodeParams[0] + ";"
                            + decodeParams[1]);
        }

        // Both values are saved only after both bytes were read.
        TrashPrefs.setInitialNonZeroOddNumber(ctx
                , decodeParams[0]);
        TrashPrefs.setMultiplierNonZeroOddNumber(ctx
                , decodeParams[1]);

        return true;
    }

    /**
     * Copies database from assets and keeps it.
     *
     * @param ctx Context
     */
    private static void copyDbFromAssets(Context ctx, File dest) throws IOException {
        final String dbName = "appdata.db";
        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "doCopyDb db_name="
                    + dbName);
        }

        try {

            InputStream inputStream =
                    AppDataUpdater.getAssets(ctx).open(dbName);

            // read decode params and save
            boolean isCopySuccess =
                    readDecodeParams(ctx, inputStream) &&
                            FileCopier.copy(inputStream, dest.getAbsolutePath());

            if (!isCopySuccess) {
                throw new IOException("copy trash db failed!");
            }

        } catch (Throwable e) {
            // Any Throwable, including a RuntimeException from opening the asset, reaches the
            // caller as an IOException. That lets setupDb handle every failure in its IOException
            // catch.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * A stored 0 means unset or reset and is mapped to 1, because SQLiteOpenHelper rejects
     * versions below 1.
     */
    public static int getCurrentVersion(Context ctx) {
        int version = TrashPrefs.getAppDataDbVersion(ctx);
        if (version == 0) {
            version = 1;
        }

        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "Current Version="
                    + version);
        }
        return version;
    }

    /**
     * Backs up the live file, writes the new file's header to prefs and copies the rest over the
     * live file, then probes the tables. On any failure it deletes the result and restores the
     * backup. Returns true only when the copy succeeded and all five tables answered a select.
     */
    public static boolean updateDb(Context ctx, File newDbFile) {
        boolean result = false;
        File dbFile = ctx.getDatabasePath("appdata.db");
        File dbFileBack = new File(dbFile + ".back");
        boolean isBackDb = false;

        // backup db file
        try {
            // copyFile may return false without throwing. The update then still goes ahead, but
            // isBackDb stays false, so a later failure has no backup to rename back.
            isBackDb = IoUtils.copyFile(dbFile, dbFileBack);
        } catch (IOException e) {
            if (DEBUG) {
                Logger.logWarnWithException("AppDataDbOpenHelper", "", e);
            }
            // Removes a partial backup and returns before the live database file is touched.
            dbFileBack.delete();
            return false;
        }

        // update db file
        try {
            FileInputStream fileInput = new FileInputStream(newDbFile);
            InputStream inputStream = new BufferedInputStream(fileInput);
            // The new file's two header bytes replace the stored values before the copy into
            // dbFile's parent directory runs.
            result = readDecodeParams(ctx, inputStream) &&
                    FileCopier.copy(inputStream, dbFile.getParent());
        } catch (IOException e) {
            if (DEBUG) {
                Logger.logWarnWithException("AppDataDbOpenHelper", "", e);
            }
        }

        // double check.
        if (result) {
            // A null helper makes checkTableExists open the new file with a separate helper, which
            // skips setupDb and is closed after the probe.
            result = checkTableExists(ctx, null);

            if (DEBUG) {
                Logger.logDebug("AppDataDbOpenHelper"
                        , "checkTableExists: result=" + result);
            }
        }

        if (!result) {
            // while update failure.
            // delete newly db file and recover previous db file.
            dbFile.delete();
            if (isBackDb) {
                dbFileBack.renameTo(dbFile);
            }

            if (DEBUG) {
                Logger.logDebug("AppDataDbOpenHelper"
                        , "update fail so recovery previous db file.");
            }
        } else {
            // while update success, delete back db file.
            dbFileBack.delete();

            if (DEBUG) {
                Logger.logDebug("AppDataDbOpenHelper"
                        , "delete back db file while update successfully.");
            }
        }

        if (DEBUG) {
            Logger.logDebug("AppDataDbOpenHelper", "updateDb: "
                    + result + ", " + dbFile.getAbsolutePath()
                    + ", size=" + dbFile.length());
        }

        // Setting the format version to 1 sends the next setupDb call into its existing-file
        // branch, so the updated file is not overwritten by the asset while the stored db version
        // stays at 1 or above.
        if (result) {
            int f_version = DbConfigs.getDbFormatVersion(
                    ctx, "appdata_sdk", -1);
            if (1 != f_version) {
                DbConfigs.setDbFormatVersion(ctx
                        , "appdata_sdk", 1);
            }
        }

        return result;
    }

    /**
     * Probes through this helper's own writable database, which stays open afterwards.
     */
    public boolean checkTables() {
        return checkTableExists(this.context, this);
    }

    /**
     * Runs a select on each expected table; any SQLiteException, such as a missing table, gives
     * false. With a null helper a new helper is built with the setup step skipped, and closed
     * again.
     */
    private static boolean checkTableExists(Context context
            , AppDataDbOpenHelper dbHelper) {
        AppDataDbOpenHelper opened = null;
        try {
            SQLiteDatabase database = dbHelper == null
                    ? (opened = new AppDataDbOpenHelper(context, false)).database
                    : dbHelper.getWritableDatabase();

            for (String table : new String[]{
                    "appscan",
                    "appinfo",
                    "appcache",
                    "largedirs",
                    "protectapps"}) {
                // The query only has to be prepared and run; no rows are read. A missing table
                // makes rawQuery throw SQLiteException, which ends the loop with false.
                Cursor cursor = database.rawQuery("select * from " + table, null);
                if (cursor != null) {
                    cursor.close();
                }
            }
            return true;
        } catch (SQLiteException e) {
            if (DEBUG) {
                Logger.logWarnWithException("AppDataDbOpenHelper"
                        , "checkTableExists:", e);
            }
            return false;
        } finally {
            // Only a helper built inside this method is closed; a helper passed in by the caller
            // is left open.
            if (opened != null) {
                opened.close();
            }
        }
    }
}
