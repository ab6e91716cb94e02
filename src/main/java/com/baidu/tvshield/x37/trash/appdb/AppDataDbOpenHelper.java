/*
 * Maintains a SQLite file named appdata.db that is copied into the app's database directory from a
 * bundled asset or from a given file, not built by schema code, so the create, upgrade and
 * downgrade callbacks only log. The public constructor runs setupDb first, checks five expected
 * tables, retries the copy if they fail, and only then opens the writable handle. Each copy passes
 * the stream through readDecodeParams, which stores two leading bytes through CleanTimeRecorder,
 * before streaming the rest to disk. updateDb backs up the current file, writes a new one, checks
 * its tables and restores the backup on failure.
 */
package com.baidu.tvshield.x37.trash.appdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.tvshield.x37.trash.plugin.AppContext;
import com.baidu.tvshield.x37.trash.plugin.FileCopyUtil;
import com.baidu.tvshield.x37.trash.plugin.FileUtils;
import com.baidu.tvshield.x37.trash.plugin.PluginResources;
import com.baidu.tvshield.x37.trash.prefs.SharedPrefsUtil;
import com.baidu.tvshield.x37.trash.stats.CleanTimeRecorder;
import com.baidu.tvshield.x37.trash.stats.CleanerConfig;
import com.baidu.tvshield.x37.trash.stats.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppDataDbOpenHelper extends SQLiteOpenHelper {
    private static final boolean debug = CleanerConfig.debug;

    private Context context;

    /**
     * Writable handle opened once at the end of construction and returned by getDatabase;
     * checkTableExists also reads it directly from helpers it opens itself.
     */
    private SQLiteDatabase database;

    public AppDataDbOpenHelper(Context context) {
        this(context, true);
    }

    /**
     * With needCheckDb false the file on disk is opened as it is; checkTableExists relies on this
     * so that a file just written by updateDb is not replaced by setupDb before it is checked.
     */
    private AppDataDbOpenHelper(Context context, boolean needCheckDb) {
        // getCurrentVersion runs before any setup in this call, so the helper's version is fixed
        // from the value stored at that moment.
        super(context, "appdata.db", null,
                getCurrentVersion(context));
        this.context = context;
        // When setup is requested, setupDb runs a second time only if the first call made no copy
        // and the table check then failed; the check's handle is closed and the recorded version
        // cleared so that it copies again. Any copy must finish before getWritableDatabase below
        // opens the file.
        if (needCheckDb
                && (!setupDb(context) && !checkTables())) {
            close();
            CleanTimeRecorder.setVersion(context, 0);
            setupDb(context);
        }
        // If no copy ever succeeded and no file exists, SQLiteOpenHelper creates an empty database
        // here and onCreate adds no tables.
        this.database = super.getWritableDatabase();
        if (debug) {
            Logger.log("AppDataDbOpenHelper",
                    "Init Current DB version is " + this.database.getVersion());
        }
    }

    public void onCreate(SQLiteDatabase db) {
        if (debug)
            Logger.log("AppDataDbOpenHelper", "onCreate");
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
        if (debug)
            Logger.log("AppDataDbOpenHelper", "onUpgrade");
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws when the stored version is
     * lower than the file's, so such a file still opens.
     */
    public void onDowngrade(SQLiteDatabase db,
                            int oldVersion, int newVersion) {
        if (debug)
            Logger.log("AppDataDbOpenHelper", "onDowngrade");
    }

    /**
     * 如果本地db不存在或版本过旧，则从assets中解压db文件到数据库目录
     */
    public static synchronized boolean setupDb(Context context) {
        // -1 means the marker was never stored, which forces the copy branch.
        int previous_version = SharedPrefsUtil.getInt(context,
                "appdata_sdk", -1);
        File db_file = context.getDatabasePath("appdata.db");
        File db_file_path = new File(db_file.getParent());
        boolean isSetup = true;

        // A copy is made if the marker is not 1 or the file is missing; otherwise only if
        // CleanTimeRecorder's version is below 1. The result is true only when a copy succeeded,
        // so an existing file gives false and the constructor goes on to check its tables.
        if ((previous_version != 1) || (!db_file.exists()))
            try {
                db_file_path.mkdirs();
                copyDbFromAssets(context, db_file_path);
                // Both markers are written only after a successful copy, so a failed copy leaves
                // them unchanged and the next call tries again.
                SharedPrefsUtil.putInt(
                        context, "appdata_sdk", 1);
                CleanTimeRecorder.setVersion(context, 1);
            } catch (IOException e) {
                if (debug) {
                    Logger.log(
                            "AppDataDbOpenHelper",
                            "failed to copy db file", e);
                }
                isSetup = false;
            }
        else
            try {

                // Example: marker 1 and file present, but the constructor cleared the version to 0
                // after a failed table check, so 0 < 1 and the asset is copied again.
                if (CleanTimeRecorder.getVersion(context) < 1) {
                    if (debug) {
                        Logger.log("AppDataDbOpenHelper",
                                "app upgrade -> assets db extract");
                    }
                    copyDbFromAssets(context, db_file_path);
                    CleanTimeRecorder.setVersion(context, 1);
                } else {
                    // Nothing was copied; false here means the file was left alone, not that
                    // something failed.
                    isSetup = false;
                }

            } catch (IOException e) {
                if (debug) {
                    Logger.log("AppDataDbOpenHelper",
                            "failed to copy db file", e);
                }
                isSetup = false;
            }

        if (debug) {
            Logger.log("AppDataDbOpenHelper",
                    "setup db: get_f_version=" + previous_version + ", isSetup="
                            + isSetup);
        }

        return isSetup;
    }

    /**
     * Consumes the first two bytes of the stream, so the caller's later copy starts at the third
     * byte. A read returning any count other than 2, or an IOException, gives false and stores
     * nothing; otherwise each byte is stored as a signed value from -128 to 127.
     */
    private static boolean readDecodeParams(InputStream input) {
        boolean flag = false;

        byte[] bytes = new byte[2];
        try {
            int count = input.read(bytes);
            if (2 != count) {
                if (debug)
                    Logger.log("AppDataDbOpenHelper",
                            "readDecodeParam size != 2");
                flag = false;
            } else {
                flag = true;
            }
        } catch (IOException e) {
            if (debug)
                Logger.log("AppDataDbOpenHelper", "error: ",
                        e);
            flag = false;
        }
        if (flag) {
            if (debug) {
                Logger.log("AppDataDbOpenHelper", "encode params = "
                        + bytes[0] + ";"
                        + bytes[1]);
            }
            // Stored with the context from AppContext, since this method takes no Context.
            CleanTimeRecorder.setEncodeParam0(AppContext.getContext(),
                    bytes[0]);
            CleanTimeRecorder.setEncodeParam1(AppContext.getContext(),
                    bytes[1]);
        }
        return flag;
    }

    /**
     * 从assets目录下复制db文件到/data/data目录下
     */
    private static void copyDbFromAssets(Context context,
                                         File destPath) throws IOException {
        if (debug) {
            Logger.log("AppDataDbOpenHelper",
                    "doCopyDb db_name=appdata.db");
        }
        try {
            InputStream input = PluginResources.getPluginAssets(
                    context).open("appdata.db");
            // The && means copyStream runs only after the two leading bytes were read
            // successfully.
            boolean result = readDecodeParams(input)
                    && FileCopyUtil.copyStream(input, destPath.getAbsolutePath());
            if (!result) {
                throw new IOException("copy trash db failed!");
            }
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from the asset lookup, reaches callers as an
            // IOException, which setupDb catches.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public static int getCurrentVersion(Context context) {
        int version = CleanTimeRecorder.getVersion(context);
        // A stored 0 becomes 1, since SQLiteOpenHelper rejects versions below 1.
        version = version == 0 ? 1 : version;
        if (debug) {
            Logger.log("AppDataDbOpenHelper", "Current Version=" + version);
        }
        return version;
    }

    /**
     * Returns true only if the new file's two bytes and body were written and all five tables
     * answer a query.
     */
    public static boolean updateDb(Context context, File newDbFile) {
        boolean result = false;
        File destFile = context.getDatabasePath("appdata.db");
        File backupFile = new File(destFile + ".back");
        boolean backupResult = false;
        try {
            // If copyFile throws, the partial backup is deleted and false is returned before the
            // live file is touched; a false result without an exception lets the update go on
            // without a backup to restore.
            backupResult = FileUtils.copyFile(destFile, backupFile);
        } catch (IOException e) {
            if (debug) {
                Logger.log("AppDataDbOpenHelper", "", e);
            }
            backupFile.delete();
            return result;
        }

        try {
            InputStream input = new BufferedInputStream(new FileInputStream(newDbFile));
            // Same two-byte handling as the asset copy; the destination is the database directory.
            boolean ret = readDecodeParams(input)
                    && FileCopyUtil.copyStream(input, destFile.getParent());
            if (ret)
                result = true;
        } catch (IOException exception) {
            if (debug) {
                Logger.log("AppDataDbOpenHelper", "", exception);
            }
        }

        if (result) {
            // The null helper makes checkTableExists open a fresh helper without setup, so the new
            // file is checked exactly as written.
            result = checkTableExists(context, null);
            if (debug) {
                Logger.log("AppDataDbOpenHelper", "checkTableExists: result="
                        + result);
            }
        }

        if (!result) {
            // On failure the new file is removed, and the backup is put back only if it was made;
            // without one, no appdata.db remains.
            destFile.delete();
            if (backupResult) {
                backupFile.renameTo(destFile);
            }
            if (debug) {
                Logger.log("AppDataDbOpenHelper",
                        "update fail so recovery previous db file.");
            }
        } else {
            backupFile.delete();
            if (debug) {
                Logger.log("AppDataDbOpenHelper",
                        "delete back db file while update successfully.");
            }
        }

        if (debug) {
            Logger.log(
                    "AppDataDbOpenHelper",
                    "updateDb: " + result + ", " + destFile.getAbsolutePath()
                            + ", size=" + destFile.length());
        }

        // Setting the marker to 1 keeps a later setupDb from copying just because the marker is
        // missing; the CleanTimeRecorder version is not changed here.
        if (result && (1 != SharedPrefsUtil.getInt(context,
                "appdata_sdk", -1))) {
            SharedPrefsUtil.putInt(context,
                    "appdata_sdk", 1);
        }
        return result;
    }

    public boolean checkTables() {
        return checkTableExists(this.context, this);
    }

    /**
     * A null helper means a new one is opened with setup disabled, and closed again. The check
     * passes only if all five tables answer a SELECT, and any SQLiteException such as a missing
     * table gives false. Rows are never read, so empty tables pass.
     */
    private static boolean checkTableExists(Context context,
                                            AppDataDbOpenHelper dbHelper) {
        boolean flag = false;
        AppDataDbOpenHelper opened = null;
        try {

            SQLiteDatabase db;
            if (dbHelper == null) {
                opened = new AppDataDbOpenHelper(context, false);
                db = opened.database;
            } else {
                // When called from the constructor, database is not yet assigned, so this opens
                // the helper's connection, which the constructor closes before a retry.
                db = dbHelper.getWritableDatabase();
            }
            String tables[] = { "appscan", "appinfo", "appcache",
                    "largedirs", "protectapps" };
            int i = tables.length;
            for (int j = 0; j < i; j++) {

                // rawQuery compiles the statement, so a missing table throws SQLiteException here;
                // the cursor is closed at once without reading rows.
                Cursor cursor = db.rawQuery(
                        "select * from " + tables[j], null);
                if (cursor != null)
                    cursor.close();
            }
            flag = true;
        } catch (SQLiteException e) {
            if (debug) {
                Logger.log("AppDataDbOpenHelper",
                        "checkTableExists:", e);
            }
            flag = false;
        } finally {
            // Only a helper opened in this method is closed; a helper passed in by the caller
            // stays open.
            if (opened != null) {
                opened.close();
            }
        }
        return flag;
    }
}
