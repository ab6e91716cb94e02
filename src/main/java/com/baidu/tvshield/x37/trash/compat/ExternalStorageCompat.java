/*
 * Resolves Environment's hidden external-storage directory builders by reflection, choosing method
 * names by SDK level. getAppCacheDirs uses the app-cache builder and returns its result as an
 * array, or null when the method is missing or the call fails.
 */
package com.baidu.tvshield.x37.trash.compat;

import android.os.Build;
import android.os.Environment;

import com.baidu.tvshield.x37.trash.common.EnvConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExternalStorageCompat {
	
	private static final boolean debug = EnvConfig.debug;

	private static Method appCacheDirsMethod;
	private static Method androidDataDirsMethod;
	
	static {
		try {
			String appCacheDirsMethodName;
			String androidDataDirsMethodName;
			// On KitKat and later the plural build methods are used, otherwise the older
			// single-directory getters. Both take a package name and return File or File[], which
			// getAppCacheDirs normalises.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				appCacheDirsMethodName = "buildExternalStorageAppCacheDirs";
				androidDataDirsMethodName = "buildExternalStorageAndroidDataDirs";
			} else {
				appCacheDirsMethodName = "getExternalStorageAppCacheDirectory";
				androidDataDirsMethodName = "getExternalStorageAndroidDataDir";
			}
			// appCacheDirsMethod is assigned before the data-dirs lookup, so a missing data-dirs
			// method does not clear it.
			appCacheDirsMethod = Environment.class.getMethod(appCacheDirsMethodName, String.class);
			androidDataDirsMethod = Environment.class.getMethod(androidDataDirsMethodName);
		} catch (NoSuchMethodException e) {
			if (debug) {
				e.printStackTrace();
			}
		}
	}
	

	public static File[] getAppCacheDirs(String packageName) {
		if (appCacheDirsMethod != null) {
			Object obj = null;
			try {
				obj = appCacheDirsMethod.invoke(null, packageName);
			} catch (IllegalAccessException e) {
				return null;
			} catch (InvocationTargetException e) {
				return null;
			}
			
			// A single File is wrapped in a one-element array. Anything else is cast to File[], so
			// a null result is returned as null.
			File[] list = null;
			if (obj instanceof File) {
				list = new File[1];
				list[0] = (File) obj;
			} else {
				list = (File[]) obj;
			}
			return list;
		}
		return null;
	}
}
