/*
 * Package-private static wrappers that open the named SharedPreferences file in MODE_PRIVATE on
 * each call and read or write a single key. Writes go through apply, so the in-memory value
 * changes at once while the disk write happens in the background with no success result. Reads
 * return the given default when the key is absent.
 */
package com.baidu.tvshield.x37.trash.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("NewApi")
class SharedPrefsStore {

	/**
	 * Each put opens its own editor, so writing several keys means several separate apply calls.
	 */
	public static void putInt(Context context, String prefsFile, String key, int value) {
		context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}
	
	public static void putLong(Context context, String prefsFile, String key, long value) {
		context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}
	
	public static void putString(Context context, String prefsFile, String key, String value) {
		context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
	
	public static boolean getBoolean(Context context, String prefsFile, String key, boolean value) {
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getBoolean(key, value);
	}

	public static int getInt(Context context, String prefsFile, String key, int value) {
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getInt(key, value);
	}

	public static long getLong(Context context, String prefsFile, String key, long value) {
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getLong(key, value);
	}

	public static String getString(Context context, String prefsFile, String key, String value) {
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getString(key, value);
	}
	
	public static void remove(Context context, String prefsFile, String key) {
		context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().remove(key).apply();
	}	
}
