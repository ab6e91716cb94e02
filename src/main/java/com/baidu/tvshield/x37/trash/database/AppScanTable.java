/*
 * Loads the appscan table, whose rows link to their parents through parent_id, into a ScanIndex.
 * The index can be searched by row id, or by the triple of layer, path type and parent id, where
 * each triple maps path names to rows. buildPath follows the same parent links directly in the
 * database to rebuild a slash-separated path for one row. The ref_id and sub_scan columns hold
 * comma-separated integer lists, which parseIntArray turns into arrays.
 */
package com.baidu.tvshield.x37.trash.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;

public class AppScanTable extends BaseDbTable {

    public AppScanTable(AppDataDbOpenHelper helper) {
        super(helper);
    }

    /**
     * "1,5,12" gives {1, 5, 12}. A null or empty string gives null rather than an empty array, and
     * a non-integer piece throws NumberFormatException.
     */
    private int[] parseIntArray(String str) {

        int[] result = null;

        if (!TextUtils.isEmpty(str)) {
            String[] strArray = str.split(",");
            result = new int[strArray.length];

            for(int i=0, size=strArray.length; i<size; ++i) {
                result[i] = Integer.parseInt(strArray[i]);
            }
        }

        return result;
    }

    public ScanIndex loadScanTree() {
        // The column order sets the cursor indexes below: 4 layer, 5 path_type, 6 parent_id.
        Cursor cursor = getDatabase().query("appscan"
                , new String[]{"_id"
                        , "path_name"
                        , "ref_id"
                        , "sub_scan"
                        , "layer"
                        , "path_type"
                        , "parent_id"}
                , null, null, null, null, null);
        
        ScanIndex scanIndex = new ScanIndex();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // refIds and subScanIds are null when their column is empty.
                AppScanData data = new AppScanData(
                        cursor.getInt(0)
                        , cursor.getString(1)
                        , parseIntArray(cursor.getString(2))
                        , parseIntArray(cursor.getString(3)));
                scanIndex.add(data
                        , cursor.getInt(4)
                        , cursor.getInt(5)
                        , cursor.getInt(6));
            }
            cursor.close();
        }
        return scanIndex;
    }

    /**
     * Walks parent_id links up from scanId, prepending each name, until a parent_id of -1 or a
     * missing row.
     * Example: row 5 "cache" with parent 2 and row 2 "app" with parent -1 give "/app/cache". Makes
     * one query per level.
     */
    public String buildPath(int scanId) {
        StringBuilder path = new StringBuilder();
        do {
            SQLiteDatabase database = getDatabase();
            Cursor cursor = database.query(
                    "appscan"
                    , new String[]{"path_name", "parent_id"}
                    , "_id=?"
                    , new String[]{String.valueOf(scanId)}
                    , null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // path sperator. must '/'
                    path.insert(0, "/" + cursor.getString(0));

                    // loop.
                    scanId = cursor.getInt(1);
                } else {
                    // a missing row ends the path as -1 does
                    scanId = -1;
                }
                cursor.close();
            }
        } while (-1 != scanId);

        return path.toString();
    }

    public static class AppScanData {
        public final int id;
        public final String pathName;
        public  final int[] refIds;
        public final int[] subScanIds;

        public AppScanData(int id, String pathName, int[] refIds, int[] subScanIds) {
            this.id = id;
            this.pathName = pathName;
            this.refIds = refIds;
            this.subScanIds = subScanIds;
        }

        @Override
        public String toString() {
            return "AppScanData{" +
                    "id=" + this.id +
                    ", pathName='" + this.pathName + '\'' +
                    ", refId=" + Arrays.toString(this.refIds) +
                    ", subScanIds=" + Arrays.toString(this.subScanIds) +
                    '}';
        }
    }

    public static class ScanIndex {
        private final SparseArray<AppScanData> scansById = new SparseArray<AppScanData>();
        /**
         * Nested as layer, then pathType, then parentId, then a map from pathName to row. The
         * inner types are raw and are cast on read.
         */
        private final SparseArray<SparseArray> scanLevels = new SparseArray<SparseArray>();

        /**
         * A later row with the same layer, pathType, parentId and pathName replaces the earlier
         * one in the name map, but both stay reachable by id in scansById.
         */
        void add(AppScanData scanData, int layer, int pathType, int parentId) {
            // shared index.
            this.scansById.put(scanData.id, scanData);

            SparseArray<SparseArray> first = scanLevels.get(layer);
            if (first == null) {
                first = new SparseArray<SparseArray>();
                scanLevels.put(layer, first);
            }

            SparseArray<HashMap<String, AppScanData>> second = first.get(pathType);
            if (second == null) {
                second = new SparseArray<HashMap<String, AppScanData>>();
                first.put(pathType, second);
            }

            HashMap<String, AppScanData> third = second.get(parentId);
            if (third == null) {
                third = new HashMap<String, AppScanData>();
                second.put(parentId, third);
            }
            third.put(scanData.pathName, scanData);
        }

        public AppScanData getById(int id) {
            return this.scansById.get(id);
        }

        /**
         * Returns null when any level is missing, not an empty map. The map returned is the
         * index's own, so changing it changes the index.
         */
        public HashMap<String, AppScanData> findByKeys(int layer, int pathType, int parentId) {
            HashMap<String, AppScanData> result = null;
            SparseArray<SparseArray> first = this.scanLevels.get(layer);
            if (first != null) {
                SparseArray<HashMap<String, AppScanData>> second = first.get(pathType);
                if (second != null) {
                    result = second.get(parentId);
                }
            }
            return result;
        }
    }
}
