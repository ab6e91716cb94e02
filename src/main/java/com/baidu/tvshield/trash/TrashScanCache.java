/*
 * Saves scan results as one serialized TimedEntry file per trash type under external storage,
 * named ".trashscaninfo_" plus the type number. It can load and delete those files by type.
 * cacheScanResult groups items by trashType, records IdGenerator's current id in TrashPrefs, then
 * writes the files. Each file is handled separately: a failure is logged only in debug builds and
 * skipped, so one bad file never stops the others.
 */
package com.baidu.tvshield.trash;

import android.os.Environment;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.AppContextHolder;
import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.net.ObjectFileUtils;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.IdGenerator;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TrashScanCache {
    private static final boolean debug = EnvConfig.debug;
    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    private static final String scanDir =
            Environment.getExternalStorageDirectory().getPath() + "/TrashOptimizer/space";
    private static final String scanInfoPath = scanDir + "/.trashscaninfo";

    /**
     * Deletes one file per type and ignores the result, so missing files are fine; with no
     * arguments it does nothing.
     */
    static void deleteScanInfo(int... trashType) {
        for (int type : trashType) {
            new File(scanInfoPath + "_" + type).delete();
        }
    }

    /**
     * Returns an empty list for null or no types. Types whose file is missing or unreadable add
     * nothing, and the stored timestamp is not checked. Example: loadScanInfo(1, 3) with only "_1"
     * on disk returns just the items from "_1".
     */
    @SuppressWarnings("unchecked")
    static ArrayList<TrashItem> loadScanInfo(int... trashTypes)
    {
        if (trashTypes == null || trashTypes.length == 0) {
            return new ArrayList<TrashItem>();
        }

        ArrayList<TrashItem> results = new ArrayList<TrashItem>();
        for (int type : trashTypes) {
            ObjectInputStream ois = null;
            try {
                ois = ObjectFileUtils.openReader(new File(scanInfoPath + "_" + type));
                // The cast is unchecked; a file holding some other class throws
                // ClassCastException, which the catch below absorbs.
                TimedEntry<ArrayList<TrashItem>> read = (TimedEntry<ArrayList<TrashItem>>) ois
                        .readObject();
                results.addAll(read.data);
            } catch (Exception e) {

                if (TrashScanCache.debug) {
                    Logger.logWarnWithException("CacheHelper", "recoverTrashScanInfo error!", e);
                }
            } finally {
                IoUtils.close(ois);
            }
        }
        return results;
    }

    /**
     * The mkdirs result is not checked; if the directory cannot be made, each write throws and is
     * skipped.
     */
    static void persistScanInfo(SparseArray<ArrayList<TrashItem>> tmp) {
        File dir = new File(scanDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        int count = tmp.size();
        for (int index = 0; index < count; index++) {
            ObjectOutputStream oos = null;
            try {
                // commit is reached only after writeObject succeeds, so a failed write never
                // commits that type's file.
                ObjectFileUtils.ObjectFileWriter writer = ObjectFileUtils.openWriter(new File(scanInfoPath + "_" + tmp.keyAt(index)));
                oos = writer.getObjectOutputStream();
                TimedEntry entry = new TimedEntry(System.currentTimeMillis(), tmp.valueAt(index));
                oos.writeObject(entry);
                writer.commit();
            } catch (Throwable e) {
                if (TrashScanCache.debug) {
                    Logger.logWarnWithException("CacheHelper", "persistTrashScanInfo error!", e);
                }
            } finally {
                IoUtils.close(oos);
            }
        }
    }

    /**
     * Example: items of types 2, 2 and 5 produce "_2" with two items and "_5" with one. Files for
     * types absent from the list keep their old contents. The TrashPrefs id is stored before
     * writing, even if every write then fails.
     */
    public static void cacheScanResult(List<TrashItem> items) {
        SparseArray<ArrayList<TrashItem>> tmp = new SparseArray<ArrayList<TrashItem>>();
        for (TrashItem item : items) {
            if (debug) {
                Logger.logDebug("CacheHelper", "TrashItem id=" + item.itemId);
            }

            ArrayList<TrashItem> list = tmp.get(item.trashType);
            if (list == null) {
                list = new ArrayList<TrashItem>();
                tmp.put(item.trashType, list);
            }

            list.add(item);
        }
        TrashPrefs.setTrashItemId(AppContextHolder.getContext(), IdGenerator.currentId());
        persistScanInfo(tmp);
    }
}
