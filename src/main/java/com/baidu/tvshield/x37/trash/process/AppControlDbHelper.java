/*
 * Stores a protect type for each package in the SQLite table apprunning. The table is keyed by
 * package name and holds one integer type per package. On first creation the table is simply
 * built. When moving from schema version 1 to 2, the existing rows are read into memory, the table
 * is dropped and recreated through onCreate, and the saved rows are written back. ProcessManager
 * reads this table at startup and again whenever the protect-type broadcast arrives.
 */
package com.baidu.tvshield.x37.trash.process;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.HashMap;

public class AppControlDbHelper extends SQLiteOpenHelper {

	public AppControlDbHelper(Context context) {
		// Schema version 2; raising this number makes SQLiteOpenHelper call onUpgrade on databases
		// created with an older version.
		super(context, "app_control.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE apprunning" + " (" + "p_name TEXT PRIMARY KEY," + "p_type INTEGER" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logInfo("ProcessMgrDBOpenHelper", "Upgrading the DB, old: " + oldVersion + ", new: " + newVersion);

		// Only the step from 1 to 2 is handled; any other pair of versions leaves the table as it
		// is.
		if (oldVersion == 1 && newVersion == 2) {
			Cursor cursor = null;
			try {
				// If the query throws, cursor stays null, so the table is recreated empty with no
				// rows carried over.
				cursor = db.query("apprunning", null, null, null, null, null, null);
			} catch (Exception e) {
				Logger.logError("ProcessMgrDBOpenHelper", "Unknow exception:" + e.getMessage());
			}
			HashMap<String, Integer> pnameProtectType = new HashMap<String, Integer>();
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int index_p_name = cursor.getColumnIndex("p_name");
					int index_p_type = cursor.getColumnIndex("p_type");
					while (cursor.moveToNext()) {
						String p_name = cursor.getString(index_p_name);
						int p_type = cursor.getInt(index_p_type);
						pnameProtectType.put(p_name, p_type);
					}
				}
				cursor.close();
			}
			db.execSQL("DROP TABLE IF EXISTS apprunning");
			onCreate(db);

			for (String key : pnameProtectType.keySet()) {
				ContentValues values = new ContentValues();
				values.put("p_name", key);
				values.put("p_type", pnameProtectType.get(key));
				// replace rather than insert, so a row whose p_name already exists is overwritten
				// instead of raising a constraint error.
				db.replace("apprunning", null, values);
			}
		}

	}
}
