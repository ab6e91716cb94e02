/*
 * Collects the package column of every protectapps row into a set, so a name that appears in
 * several rows is kept once.
 */
package com.baidu.tvshield.x37.trash.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

public class ProtectAppsTable extends BaseDbTable{
    public ProtectAppsTable(AppDataDbOpenHelper helper) {
        super(helper);
    }

    public HashSet<String> loadPackageNames() {
        Cursor cursor = null;
        try{
            final String name = "protectapps";
            SQLiteDatabase database = getDatabase();
            cursor = database.query(name
                    , new String[]{"package"}
                    , null, null, null, null, null);
        }catch(Throwable e){

        }
        
        HashSet<String> results = new HashSet<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                results.add(cursor.getString(0));
            }
            cursor.close();
        }
        return results;
    }
}
