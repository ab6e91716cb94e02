/*
 * Gives the table classes the one SQLiteDatabase that the shared AppDataDbOpenHelper holds open.
 */
package com.baidu.tvshield.x37.trash.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDbTable {

    private AppDataDbOpenHelper helper;

    protected BaseDbTable(AppDataDbOpenHelper helper) {
        this.helper = helper;
    }

    protected SQLiteDatabase getDatabase() {
        return helper.getDatabase();
    }
}
