/*
 * Reads message text from the appcache table, either one row by _id or all rows as an
 * id-to-message map, through the shared helper's open database.
 */
package com.baidu.tvshield.x37.trash.database;

import android.database.Cursor;
import android.util.SparseArray;

public class AppCacheTable extends BaseDbTable {

    public AppCacheTable(AppDataDbOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns the message of the first row whose _id matches, or null when no row matches or the
     * query gives no cursor.
     */
    public String getMessage(int id) {
        Cursor cursor = getDatabase().query("appcache", new String[]{"message"},
                "_id=?",
                new String[]{String.valueOf(id)},
                null, null, null);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A later row with the same _id replaces an earlier one in the array. With no rows the result
     * is an empty array, not null.
     */
    public SparseArray<String> getAllMessages() {
        Cursor cursor = getDatabase().query("appcache", new String[]{"_id", "message"},
                null, null, null, null, null);
        SparseArray<String> result = new SparseArray<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.put(cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();
        }
        return result;
    }
}
