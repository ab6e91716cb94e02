/*
 * Static helpers for trash cleaning: listing trash types, finding which types have an installed
 * package, grouping media items by parent folder, testing whether a path lies under external
 * storage, and comparing a size with CacheSizer's threshold.
 */
package com.baidu.tvshield.cleanup.trash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.common.CacheSizer;
import com.baidu.tvshield.x37.trash.common.PackageUtils;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Config;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class TrashHelper {

    private static final boolean debug = Config.DEBUG;

    /**
     * Builds a new array on every call, so a caller may change it freely.
     */
    public static int[] getTrashTypes() {
        int[] trashTypes = {9, 3, 2, 1, 6};
        return trashTypes;
    }

    /**
     * return the first installed package, null if all package is not installed
     */
    public static String findInstalledPackage(Context context, String[] packages) {
        // Packages are tried in the given order. One whose lookup throws is skipped, and a null
        // PackageManager yields null.
        String firstInstalledPackage = null;
        PackageManager pm = PackageUtils.getPackageManager(context);
        if (pm != null) {
            for (String packageName : packages) {
                try {
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if (pi != null) {
                        firstInstalledPackage = packageName;
                        break;
                    }
                } catch (Exception e) {
                    if (debug) e.printStackTrace();
                }
            }
        }
        return firstInstalledPackage;
    }

    /**
     * Slots line up with TRASH_TYPES and hold -1 where no package is installed. Each PACKAGE_NAMES
     * entry joins alternatives with '+', so "a.b+c.d" checks a.b, then c.d.
     */
    public static int[] getInstalledTypes(Context context) {
        int typesTotal = TrashCleanConstants.TRASH_TYPES.length;
        int[] installedTypes = new int[typesTotal];
        for (int i = 0; i < typesTotal; i++) {
            installedTypes[i] = findInstalledPackage(context, TrashCleanConstants.PACKAGE_NAMES[i].split("\\+"))
                    == null ? -1 : TrashCleanConstants.TRASH_TYPES[i];
        }
        return installedTypes;
    }

    /**
     * Folders are matched case-insensitively but keep their first item's casing:
     * /sdcard/DCIM/a.jpg and /sdcard/dcim/b.jpg form one folder, DCIM, holding both sizes. Items
     * with an empty path or no separator are skipped, and the rest must be MediaTrashItem.
     */
    public static ArrayMap<String, MediaFolderItem> groupByFolder(int trashType, List<TrashItem>
            trashList) {
        ArrayMap<String, MediaFolderItem> folderMap = new ArrayMap<String, MediaFolderItem>();
        String filePath;
        for (TrashItem item : trashList) {
            filePath = item.filePath;
            if (!TextUtils.isEmpty(filePath)) {
                int index = filePath.lastIndexOf(File.separator);
                if (index >= 0) {
                    String dirPath = filePath.substring(0, index);
                    String folderKey = dirPath.toUpperCase(Locale.ENGLISH);
                    MediaFolderItem group = folderMap.get(folderKey);
                    if (group == null) {
                        group = new MediaFolderItem(trashType);
                        group.filePath = dirPath;
                        group.folderName = dirPath.substring(dirPath.lastIndexOf(File.separator) + 1);
                        folderMap.put(folderKey, group);
                    }
                    group.size += item.size;
                    group.mediaItems.add((MediaTrashItem) item);
                }
            }
        }
        return folderMap;
    }

    /**
     * Compares whole path components, so with storage at /storage/emulated/0,
     * /storage/emulated/0/x matches but /storage/emulated/01/x fails on 0 versus 01.
     */
    public static boolean isUnderExternalStorage(String path) {
        if (path == null) return false;
        File storageDir = Environment.getExternalStorageDirectory();
        String storagePath = storageDir.getAbsolutePath();
        String[] parts = storagePath.split(File.separator);
        String[] pathParts = path.split(File.separator);
        if (pathParts == null || parts == null) {
            return false;
        }
        int length = parts.length;
        if (length > pathParts.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (!parts[i].equals(pathParts[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strictly greater, so a size equal to the threshold is not over it.
     */
    public static boolean isOverThreshold(long totalTrashSize) {
        return totalTrashSize > CacheSizer.getSizeThreshold();
    }

}
