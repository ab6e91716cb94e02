/*
 * Helpers for the trash scan: package lookups through the PackageManager, grouping media items
 * into per-folder entries, checking whether a path sits under external storage, and comparing a
 * size with free external space. getInstalledAppTypes builds on findInstalledPackage, and the
 * other methods are independent of each other.
 */
package com.baidu.tvshield.trash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.ArrayMap;
import com.baidu.tvshield.x37.trash.net.StorageUtils;
import com.baidu.tvshield.x37.trash.net.SystemServiceUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class TrashUtils {

	private static final boolean DEBUG = EnvConfig.debug;

	/**
	 * A new array is built on each call, so callers may change it freely.
	 */
	public static int[] getTrashTypes() {
		return new int[] { 9, 3, 2, 1, 6 };
	}

	/* return the first of the given packages that is installed, or null */
	public static String findInstalledPackage(Context context, String[] packages) {
		PackageManager pm = SystemServiceUtils.getPackageManager(context);
		if (null == pm) {
			return null;
		}
		// Packages are tried in array order and the first installed one wins. A missing package
		// makes getPackageInfo throw, which is caught so the loop moves on to the next name; an
		// empty array returns null.
		for (String packageName : packages) {
			try {
				PackageInfo info = pm.getPackageInfo(packageName, 0);
				if (null != info) {
					return packageName;
				}
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/* each entry holds the app's type if one of its "+"-separated packages is installed, else -1 */
	public static int[] getInstalledAppTypes(Context context) {
		// TrashConstants.APP_IDS and TrashConstants.APP_PACKAGES are read by the same index, so they
		// must agree in length and order.
		final int[] result = new int[TrashConstants.APP_IDS.length];
		for (int i = 0, len = result.length; i < len; i++) {
			// The "+" is escaped because split takes a regex; for example, "a+b" yields the names
			// "a" and "b".
			String packageName = findInstalledPackage(context, TrashConstants.APP_PACKAGES[i].split("\\+"));
			result[i] = (null == packageName) ? -1 : TrashConstants.APP_IDS[i];
		}
		return result;
	}

	public static ArrayMap<String, MediaFolderItem> groupMediaByFolder(int type, List<TrashItem> mediaItems) {
		ArrayMap<String, MediaFolderItem> result = new ArrayMap<String, MediaFolderItem>();
		for (TrashItem mediaItem : mediaItems) {
			String path = mediaItem.filePath;
			if (TextUtils.isEmpty(path)) {
				continue;
			}
			int i = path.lastIndexOf(File.separator);
			if (i < 0) {
				continue;
			}
			path = path.substring(0, i);
			// Keys are upper-cased with Locale.ENGLISH so that folders differing only in letter
			// case merge into one entry, whose filePath keeps the casing of the first item seen.
			// For example, "/sdcard/DCIM/a.jpg" gives filePath "/sdcard/DCIM", key "/SDCARD/DCIM"
			// and folderPath "DCIM".
			String folderPath = path.toUpperCase(Locale.ENGLISH);
			MediaFolderItem item = result.get(folderPath);
			if (null == item) {
				item = new MediaFolderItem(type);
				item.filePath = path;
				item.folderPath = path.substring(path.lastIndexOf(File.separator) + 1);
				result.put(path.toUpperCase(Locale.ENGLISH), item);
			}
			item.size += mediaItem.size;
			// Every item in mediaItems must be a MediaTrashItem, or this cast throws
			// ClassCastException.
			item.mediaItems.add((MediaTrashItem) mediaItem);
		}
		return result;
	}

	public static boolean isExternalStoragePath(String filePath) {
		if (null != filePath) {
			String external = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Paths are compared component by component, so "/storage/emulated/0" matches
			// "/storage/emulated/0/DCIM/x" but not "/storage/emulated/01/x", which a plain
			// string-prefix check would accept.
			String[] eParts = external.split(File.separator);
			String[] parts = filePath.split(File.separator);
			if (null != parts && null !=  eParts) {
				int len = eParts.length;
				if (len > parts.length) {
					return false;
				}
				for (int i = 0; i < len; i++) {
					if (eParts[i].equals(parts[i])) {
						continue;
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isAboveThreshold(long size) {
		long availableSize = StorageUtils.getExternalAvailableSize();
		// Returns true only when size is strictly larger than the free external space; an equal
		// size gives false.
		if (size > availableSize) {
			return true;
		}
		return false;
	}
}
