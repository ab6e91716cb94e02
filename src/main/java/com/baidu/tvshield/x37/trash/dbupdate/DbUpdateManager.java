/*
 * Keeps a process-wide registry of TrashModule databases keyed by module key and updates them from
 * a server. initDbInfos fetches the server's datas list when forced or when the cached copy is
 * older than eight hours, and otherwise parses the cached copy once. It then copies URL, MD5, size
 * and server version onto matching registered modules. autoUpdateDb gates on the module's saved
 * time and interval, updateDb compares local and server versions, and downloadAndInstallDb
 * downloads, verifies the MD5, installs through the module and records the new local version. The
 * registry map's monitor serialises registration and info loading, while updateDb is synchronized
 * on the instance.
 */
package com.baidu.tvshield.x37.trash.dbupdate;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.tvshield.trash.StateListener;
import com.baidu.tvshield.x37.trash.core.TrashModule;
import com.baidu.tvshield.x37.trash.common.AppDataModule;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.ServerUrls;
import com.baidu.tvshield.x37.trash.net.HexDigest;
import com.baidu.tvshield.x37.trash.net.HttpUtils;
import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.net.NetworkUtils;
import com.baidu.tvshield.x37.trash.net.ResponseStatus;
import com.baidu.tvshield.x37.trash.net.TrafficStatsUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support update trash database.
 */
@SuppressWarnings("resource")
public class DbUpdateManager {
    private static final String TAG = "UpdateManager";

    private static final boolean debug = EnvConfig.debug;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile DbUpdateManager instance;

    /**
     * Set to the application context in the constructor, so the singleton never keeps the caller's
     * activity or service context.
     */
    private Context context;
    private HttpUtils.CancelSignal downloadListener;
    private boolean cancelled;
    /**
     * Key of the module being downloaded; set when a download starts and cleared in that method's
     * finally block.
     */
    private String currentDbType;
    /**
     * Keyed by TrashModule.key. The map also serves as the lock for registerDbs and initDbInfos.
     */
    private HashMap<String, TrashModule> dbRegistry;
    /**
     * True once datas have been parsed in this process, from the server or from the cached copy.
     * When no query is due, this limits the cached copy to a single parse.
     */
    private boolean serverDataLoaded = false;

    /**
     * Registers the built-in AppDataModule immediately, so a fresh instance always has at least
     * that entry.
     */
    private DbUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.dbRegistry = new HashMap<String, TrashModule>();
        registerDefaultDbs();
    }

    /**
     * Access the static instance.
     */
    public static DbUpdateManager getInstance(Context context) {
        // The context argument matters only on the first call; later calls return the existing
        // instance whatever context they pass.
        if (instance == null) {
            synchronized (DbUpdateManager.class) {
                if (instance == null) {
                    instance = new DbUpdateManager(context);
                }
            }
        }
        return instance;
    }

    private void registerDefaultDbs() {
        registerDbs(new TrashModule[] {
            new AppDataModule(),
        });
    }

    /**
     * Register more riskDbs.
     */
    public void registerDbs(TrashModule[] dbs) {
        // The first registration of a key wins. Later modules with the same key are ignored and
        // are logged only in debug builds.
        synchronized (dbRegistry) {
            for (TrashModule db : dbs) {
                if (!dbRegistry.containsKey(db.key)) {
                    dbRegistry.put(db.key, db);
                } else if (debug) {
                    Logger.logError(TAG, "duplicate db register: " + db.key);
                }
            }
        }
    }

    /**
     * Update the specified database if interval and versions condition are
     * matched.
     *
     * @param eDbType       database type that need to check for update.
     * @param forceUpdateDb allow updating even if the db has never been checked before
     * @return true if the database was updated.
     */
    public boolean tryAutoUpdate(String eDbType, boolean forceUpdateDb) {
        // Same as autoUpdateDb with the interval check switched on.
        return autoUpdateDb(eDbType, forceUpdateDb, true);
    }

    /**
     * Never throws; any IOException from loading or updating becomes false. Passing checkInterval
     * false skips only the interval wait, not the first-check rule below.
     */
    public boolean autoUpdateDb(String eDbType, boolean forceUpdateDb, boolean checkInterval) {
        if (debug)
            Logger.logDebug(TAG, "trigger auto db update: " + eDbType
                    + ", flag: " + forceUpdateDb);

        try {
            // Loads server or cached data first so updateDb sees current server versions. A
            // failure here returns before any saved time is touched.
            initDbInfos(false);
        } catch (IOException ex) {
            Logger.logWarnWithException(TAG, "failed to init db infos: ", ex);
            return false;
        }

        TrashModule db = dbRegistry.get(eDbType);

        // Types that were never registered return false.
        if (db == null) return false;

        // update interval for this db
        long interval = db.getSavedTime(context);

        long now = System.currentTimeMillis();

        // last time to trigger update task for this db
        long dbTime = db.getSavedValue(context);

        // A zero saved value counts as never checked. Unless forced, the first call only records
        // now, so the earliest update comes one interval later. With forceUpdateDb the zero passes
        // through, and because now is far beyond 0 plus any realistic interval, the interval check
        // passes.
        if (dbTime == 0 && !forceUpdateDb) {
            // first check: only record the time, do not update yet.
            db.saveTime(context, now);
            return false;
        }

        // The value from getSavedTime acts as the wait added to getSavedValue. Example: a saved
        // 1,000,000 ms with a 3,600,000 ms wait rejects every call before 4,600,000 ms.
        if (checkInterval && now < dbTime + interval)
            return false;

        try {
            // The time is saved after updateDb returns, whether or not anything changed, so a
            // no-update result also restarts the wait. If updateDb throws, nothing is saved and
            // the next call retries.
            boolean dbUpdated = updateDb(eDbType);
            // just store db update time.
            db.saveTime(context, now);

            if (dbUpdated) {
                if (debug) {
                    Logger.logInfo(TAG, "db " + eDbType + " updated");
                }
            } else {
                if (debug) {
                    Logger.logInfo(TAG, "db " + eDbType + " has no update");
                }
            }
            return dbUpdated;
        } catch (IOException ex) {
            Logger.logWarnWithException(TAG, "failed to update DB", ex);
            return false;
        }
    }

    /**
     * Update specified TypeDb to latest version.Regardless of update interval.
     * You may consuming traffic by calling this.
     *
     * @param eDbType
     * @return true if you should call scanner for newest db. false on version
     * not updated for what ever reason.
     * @throws IOException
     */
    public synchronized boolean updateDb(String eDbType) throws IOException {
        // Calling initDbInfos here means direct callers also get server versions loaded. When the
        // data is fresh and already parsed, this does no network work.
        initDbInfos(false);
        TrashModule db = dbRegistry.get(eDbType);
        if (db == null) return false;

        if (debug)
            Logger.logDebug(TAG, db.key + " local dbVer: " + db.getDbVersion(context)
                    + ", server dbVer:" + db.serverDbVersion);

        int localVersion = db.getDbVersion(context);
        // A negative local version, or a server version of zero or less, means no update is
        // attempted.
        if (localVersion < 0 || db.serverDbVersion <= 0) {
            return false;
        }
        // Only a strictly newer server version leads to a download. A module that reports itself
        // unavailable keeps its old version even when a newer one exists.
        if (db.serverDbVersion > localVersion) {
            if (!db.isAvailable(context)) {
                if (debug)
                    Logger.logDebug(TAG, "db " + eDbType + " has new version:"
                            + db.serverDbVersion + ", but do not auto update it now!");
                return false;
            }
            // Passes no listener, so the StateListener callbacks in downloadAndInstallDb are
            // skipped.
            return downloadAndInstallDb(db, null);
        }
        return false;
    }

    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000. Server data younger than this
     * is reused instead of queried.
     */
    private static final long DB_DATA_VALID_DURATION = 8 * 60 * 60 * 1000L;

    /**
     * Init db infos from remote server which include `datas`.
     *
     * @param forceUpdate whether need update db datas from server.
     */
    public void initDbInfos(boolean forceUpdate) throws IOException {
        // The lock is held across the network request, so registerDbs and other initDbInfos calls
        // wait until the query finishes.
        synchronized (dbRegistry) {
            long last = DbConfigs.getDbDatasLastCheckTime(context, 0);
            long now = System.currentTimeMillis();

            // A stored last-check time of 0, meaning never, makes now - last exceed the window, so
            // the first call in a fresh install always queries the server.
            boolean shouldQueryDb = forceUpdate ||
                    (now - last > DB_DATA_VALID_DURATION);
            try {
                // Tags this thread's traffic. The finally block clears the tag on every path,
                // including the no-network exception.
                TrafficStatsUtils.setTrafficStatsTag(12369);
                if (shouldQueryDb) {
                    int networkType = NetworkUtils.getNetworkType(context);
                    // A network type of -1 from NetworkUtils is treated as no connection and
                    // reaches callers as an IOException.
                    if (networkType == -1) {
                        throw new IOException("no network active");
                    }
                    // data has expired, re query from server
                    String content = buildCheckRequestParams(context, dbRegistry);
                    if (debug) {
                        Logger.logDebug(TAG, "checkDb content: " + content);
                    }

                    String bodystr = HttpUtils.sendTextRequest(context,
                            ServerUrls.CHECK_DB_URL, content);
                    if (debug)
                        Logger.logDebug(TAG, "checkDb response: " + bodystr);
                    JSONObject j = new JSONObject(bodystr);
                    // A response that fails ResponseStatus leaves the cached data, the last check
                    // time and serverDataLoaded untouched, so the next call queries again.
                    if (!ResponseStatus.isResponseOk(j)) {
                        throw new IOException("load server data failed,"
                                + " bad response: " + bodystr);
                    }
                    JSONArray datasArray = j.getJSONObject("response").getJSONArray("datas");
                    if (debug)
                        Logger.logDebug(TAG, "server db datas: " + datasArray.toString());
                    // Parsing happens before persisting, so a malformed entry throws JSONException
                    // and nothing is saved or marked as loaded.
                    parseServerDbList(datasArray, dbRegistry);
                    DbConfigs.setDbDatas(context, datasArray.toString());
                    // The check time is stored only after success, so a failed query never
                    // postpones the next attempt by eight hours.
                    DbConfigs.setDbDatasLastCheckTime(context, now);
                    serverDataLoaded = true;
                } else if (!serverDataLoaded) {
                    // pure local db config is not loaded yet, init it from local configs
                    String localContent = DbConfigs.getDbDatas(context, null);
                    // With no cached copy, modules keep whatever server fields they already had,
                    // and serverDataLoaded stays false so the next call tries the cache again.
                    if (localContent != null) {
                        if (debug) {
                            Logger.logDebug(TAG, "local db datas: " + localContent);
                        }
                        JSONArray datasArray = new JSONArray(localContent);
                        parseServerDbList(datasArray, dbRegistry);
                        serverDataLoaded = true;
                    }
                }
            } catch (JSONException e) {
                // JSON errors from either the server reply or the cached copy reach callers as
                // IOException, so they handle a single exception type.
                throw new IOException("init db infos failed!");
            } finally {
                TrafficStatsUtils.clearTrafficStatsTag();
            }
        }
    }

    /**
     * Parse the returned result to remote dbSet.
     *
     * @param datasArray array of db info objects with "type", "dt_v", "url",
     *                   "db_v", "md5" and "size"
     * @throws JSONException
     */
    private void parseServerDbList(JSONArray datasArray, HashMap<String, TrashModule> dbSet)
            throws JSONException {

        // A null array changes nothing.
        if (datasArray == null) return;

        int size = datasArray.length();

        // Each entry is matched by type to a registered module, and unknown types are skipped.
        // Missing keys such as "type" or "dt_v" throw JSONException and stop the loop.
        for (int i = 0; i < size; i++) {
            JSONObject item = datasArray.getJSONObject(i);
            String type = item.getString("type");
            TrashModule db = dbRegistry.get(type);
            if (db == null) {
                if (debug)
                    Logger.logDebug(TAG, "db " + type + " not registered!");
                continue;
            }
            // match db format at first
            int serverFormatVer = item.getInt("dt_v");
            // Example: dt_v 2 against a local getSubType of 3 skips the entry. dt_v -1 with db_v 5
            // and a local version of 5 instead records file info through parseDbInfo, without
            // changing serverDbVersion.
            if (serverFormatVer != db.getSubType(context)) {
                if (debug)
                    Logger.logDebug(TAG, "skip not matched DB format: " + type
                            + ", server formatVer: " + serverFormatVer
                            + ", local formatVer: " + db.getSubType(context));

                int serverDbVer = item.getInt("db_v");
                if (serverFormatVer == -1
                        && serverDbVer == db.getDbVersion(context)) {
                    parseDbInfo(type, item);
                }

                continue;
            }
            // For a matching format, the module's download fields and serverDbVersion are
            // overwritten in place, and updateDb later reads these fields.
            db.url = item.getString("url");
            db.md5 = item.getString("md5");
            db.serverDbVersion = item.getInt("db_v");
            db.size = item.getLong("size");
            dbSet.put(type, db);
        }
    }

    /**
     * Called only for a type already found in the registry, so db is non-null here. Any missing
     * field throws JSONException before dbFileInfo is replaced.
     */
    private void parseDbInfo(String eDbType, JSONObject item) throws JSONException {
        final TrashModule db = dbRegistry.get(eDbType);
        final DbFileInfo f = new DbFileInfo();
        f.url = item.getString("url");
        f.md5 = item.getString("md5");
        f.dbVersion = item.getInt("db_v");
        f.size = item.getLong("size");
        db.dbFileInfo = f;
    }

    /**
     * Build request params.
     */
    private static String buildCheckRequestParams(Context context, HashMap<String,
            TrashModule> riskDbs) {
        // Builds a form-style string such as "type=a,b&db_v=3,7" in the map's iteration order, so
        // types and versions line up by position. A null or empty registry yields an empty string.
        StringBuilder typeBuilder = new StringBuilder();
        StringBuilder dbVerBuilder = new StringBuilder();
        StringBuilder pvBuilder = new StringBuilder();

        if (riskDbs != null && !riskDbs.isEmpty()) {
            typeBuilder.append("type=");
            dbVerBuilder.append("&db_v=");
            Iterator<TrashModule> iterator = riskDbs.values().iterator();
            TrashModule db;
            while (iterator.hasNext()) {
                db = iterator.next();
                if (db == null)
                    continue;
                // A comma follows every module except the last one the iterator returns.
                if (iterator.hasNext()) {
                    typeBuilder.append(db.key).append(",");
                    dbVerBuilder.append(db.getDbVersion(context)).append(",");
                } else {
                    typeBuilder.append(db.key);
                    dbVerBuilder.append(db.getDbVersion(context));
                }
            }
        }
        if (!TextUtils.isEmpty(pvBuilder)) {
            return typeBuilder.append(dbVerBuilder).append(pvBuilder).toString();
        }
        return typeBuilder.append(dbVerBuilder).toString();
    }

    /**
     * Copy the downloaded data file to our own data folder.
     *
     * @param db
     * @param src
     * @throws IOException
     */
    private void saveDbFile(TrashModule db, File src)
            throws IOException {
        // Copies into the private ye_download directory as key + serverDbVersion + ".db", so
        // module key k at server version 7 becomes "k7.db".
        File saveDir = context.getDir(DOWNLOAD_FOLDER, Context.MODE_PRIVATE);
        File dst = new File(saveDir, db.key + db.serverDbVersion + DB_DATA_FILE_SUFFIX);
        IoUtils.copyFile(src, dst);
    }

    private static final String DOWNLOAD_FOLDER = "ye_download";

    private static final String DBTMP_FILE_PREFIX = "db_";
    private static final String DB_DATA_FILE_SUFFIX = ".db";

    /**
     * Download the db file and install it.
     *
     * @param db
     * @param lsn
     * @return true on update successful.
     * @throws IOException
     */
    private boolean downloadAndInstallDb(TrashModule db,
                                         StateListener lsn)
            throws IOException {
        currentDbType = db.key;

        File saveDir = context.getDir(DOWNLOAD_FOLDER, Context.MODE_PRIVATE);
        // The temp name depends only on the key, so each download of a module reuses one file,
        // which the finally block deletes on every path.
        File tmpFile = new File(saveDir, DBTMP_FILE_PREFIX + db.key);

        try {
            // Traffic is tagged with the module's type id for the duration of the download.
            TrafficStatsUtils.setTrafficStatsTag(db.getTypeId());
            if (lsn != null) {
                lsn.onComplete();
            }

            // A fresh cancel signal is created for each download, handed to HttpUtils, and dropped
            // in the finally block.
            downloadListener = new HttpUtils.CancelSignal();
            HttpUtils.downloadFile(context, db.url, tmpFile, null,
                    downloadListener);

            // A cancelled download resets the flag and returns false; the temp file is still
            // removed in finally.
            if (cancelled) {
                cancelled = false;
                return false;
            }

            // check MD5 and install DB.
            String fileMd5 = HexDigest.md5(IoUtils.readFileBytes(tmpFile));
            if (!fileMd5.equalsIgnoreCase(db.md5)) {
                throw new IOException("md5 not matched: " + db.key + ", md5: " + fileMd5);
            }
            boolean updateSucc = db.updateFromFile(context, tmpFile);
            if (lsn != null) {
                lsn.onStateChanged(updateSucc);
            }
            if (updateSucc) {
                // After a successful install, the module's own file, if it has one, is copied into
                // ye_download under a versioned name.
                final File downloadFile = db.getDbFile(context);
                if (downloadFile != null) {
                    // copy downloadFile to our folder.
                    saveDbFile(db, downloadFile);
                }
                // The local version is set only after both the install and the copy succeed. A
                // copy failure throws first, so the next check retries the update.
                if (debug) {
                    Logger.logDebug(TAG, "succeeded to update db: " + db.key + ", from local dbVer: "
                            + db.getDbVersion(context) + ", to server dbVer: " + db.serverDbVersion);
                }
                // everything is okay, now update local db version number.
                db.setDbVersion(context, db.serverDbVersion);
            } else {
                if (debug) {
                    Logger.logDebug(TAG, "failed to update db: " + db.key
                            + ", from local dbVer: " + db.getDbVersion(context)
                            + ", to server dbVer: " + db.serverDbVersion);
                }
                // Both outcomes notify the module through onScanChanged, but a failure returns
                // false before any version change.
                db.onScanChanged(context, updateSucc);
                return false;
            }

            db.onScanChanged(context, updateSucc);
        } finally {
            // Cleanup runs on success, failure, cancellation and exceptions alike, leaving no temp
            // file and no current-download state behind.
            new File(saveDir, DBTMP_FILE_PREFIX + db.key).delete();
            currentDbType = null;
            downloadListener = null;
            TrafficStatsUtils.clearTrafficStatsTag();
        }
        return true;
    }
}
