/*
 * Saves and loads trash scan results as files on external storage, one file per trash type.
 * saveTrashItems groups the items by type, updates a preference with a fresh id and hands the
 * groups to persistTrashScanInfo. That method writes one file per type, each holding a timed
 * wrapper around that type's list. recoverTrashScanInfo reads the wrappers back and joins their
 * lists together.
 */
package com.baidu.tvshield.cleanup.trash;

import android.os.Environment;
import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.common.AppContext;
import com.baidu.tvshield.x37.trash.common.IoUtils;
import com.baidu.tvshield.x37.trash.common.ObjectStreams;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.IdGenerator;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.util.Preferences;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TrashScanCache {
    private static final boolean DEBUG = Config.DEBUG;
    private static final String TAG = "CacheHelper";
    
    private static final String SCAN_INFO_DIR = 
    		Environment.getExternalStorageDirectory().getPath() + "/TrashOptimizer/space";
    /**
     * Files are named by adding "_" and the type number to this prefix. For example, type 3 is
     * stored in ".trashscaninfo_3".
     */
    private static final String SCAN_INFO_PREFIX = 
    		SCAN_INFO_DIR + "/.trashscaninfo";
    
    static void deleteScanInfo(int ... trashTypes) {
        for (int tt : trashTypes) {
            new File(SCAN_INFO_PREFIX + "_" + tt).delete();
        }
    }
    
    @SuppressWarnings("unchecked")
    static ArrayList<TrashItem> recoverTrashScanInfo(int ... trashTypes) {
        if (trashTypes == null || trashTypes.length == 0) {
            return new ArrayList<TrashItem>();
        }
        
        ArrayList<TrashItem> items = new ArrayList<TrashItem>();
        for (int tt : trashTypes) {
            ObjectInputStream ois = null;
            try {
                ois = ObjectStreams.openInput(new File(SCAN_INFO_PREFIX + "_" + tt));
                
                TimedMap<TrashItem> container = (TimedMap<TrashItem>) ois.readObject();
                items.addAll(container.value);
            } catch (Exception e) {
                if (DEBUG) Logger.error(TAG, "recoverTrashScanInfo error!", e);
            } finally {
                IoUtils.close(ois);
            }
        }
        return items;
    }
    
    static void persistTrashScanInfo(SparseArray<ArrayList<TrashItem>> results) {
        File scanInfoDir = new File(SCAN_INFO_DIR);
        if (!scanInfoDir.exists()) {
            scanInfoDir.mkdirs();
        }
        
        // Each type is written on its own, so a failure is logged and the loop moves on to the
        // next type. commit is reached only after writeObject has succeeded.
        int size = results.size();
        for (int i = 0; i < size; i++) {
            ObjectOutputStream oos = null;
            try {
                ObjectStreams.Output output = ObjectStreams.openOutput(new File(SCAN_INFO_PREFIX + "_" + results.keyAt(i)));
                
                oos = output.openStream();
                oos.writeObject(new TimedMap<TrashItem>(System.currentTimeMillis(), results.valueAt(i)));
                output.commit();
            } catch (Throwable e) {
                if (DEBUG) Logger.error(TAG, "persistTrashScanInfo error!", e);
            } finally {
                IoUtils.close(oos);
            }
        }
    }
    
    /**
     * Groups the items by trashType with a SparseArray keyed by type. An empty list still updates
     * the preference, but writes no files.
     */
    public static void saveTrashItems(List<TrashItem> items){
    	SparseArray<ArrayList<TrashItem>> results = new SparseArray<ArrayList<TrashItem>>();
        
        for (TrashItem item : items) {
            if (DEBUG) Logger.error(TAG, "TrashItem id=" + item.id);
            ArrayList<TrashItem> categorized = results.get(item.trashType);
            if (categorized == null) {
                categorized = new ArrayList<TrashItem>();
                results.put(item.trashType, categorized);
            }
            categorized.add(item);
        }
            
        Preferences.update(AppContext.getContext(), IdGenerator.nextId());
        
        persistTrashScanInfo(results);
    }
}
