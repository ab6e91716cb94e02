/*
 * Reads every row of the largedirs table into a map from directory path to its name and
 * description, then closes the shared database handle.
 */
package com.baidu.tvshield.x37.trash.database;

import android.database.Cursor;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.HashMap;

public class LargeDirsTable extends BaseDbTable{

    private static final boolean DEBUG = EnvConfig.debug;

    public LargeDirsTable(AppDataDbOpenHelper helper) {
        super(helper);
    }

    /**
     * Columns are looked up by name, so their order in the columns array does not matter. A later
     * row with the same dir_path replaces the earlier one. If reading fails partway, the error is
     * logged only in debug builds and the rows read so far are returned.
     */
    public HashMap<String, LargeDir> loadAll() {
        String tableName = "largedirs";
        if (DEBUG) {
            Logger.logDebug("LargeDirsDbTable", "table name: " + tableName);
        }

        String[] columns = new String[]{"dir_path"
                , "dir_name", "dir_desc"};
        Cursor cursor = getDatabase().query(tableName, columns
                , null, null, null, null, null);
        HashMap<String, LargeDir> largeDirMap = new HashMap<String, LargeDir>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    LargeDir dir = new LargeDir();
                    dir.dirPath = cursor.getString(cursor.getColumnIndex("dir_path"));
                    dir.dirName = cursor.getString(cursor.getColumnIndex("dir_name"));
                    dir.dirDesc = cursor.getString(cursor.getColumnIndex("dir_desc"));

                    largeDirMap.put(dir.dirPath, dir);
                }
            } catch (Exception e) {
                if (DEBUG) {
                    Logger.logWarnWithException("LargeDirsDbTable"
                            , "failed to load all records", e);
                }
            } finally {
                cursor.close();
            }
        }
        // Closes the helper's shared SQLiteDatabase, whether or not a cursor was returned, after
        // the cursor itself has been closed.
        getDatabase().close();

        if (DEBUG) {
            Logger.logDebug("LargeDirsDbTable", "Query result: map size=" + largeDirMap.size());
        }

        return largeDirMap;
    }

    public static class LargeDir {
        public String dirName;
        public String dirPath;
        public String dirDesc;
    }
}
