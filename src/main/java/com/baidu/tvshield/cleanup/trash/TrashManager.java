/*
 * Gives one app-wide entry point to the trash and memory features. It holds the application
 * context and forwards each call to TransactionService, TrashTaskManager or MemoryCleaner.
 * Sessions are named by a sessionId string, which is passed on unchanged to the scan, stop, clean
 * and cancel calls.
 */
package com.baidu.tvshield.cleanup.trash;

import android.content.Context;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.x37.trash.memory.MemoryCleaner;

import java.util.List;

public class TrashManager {
    /**
     * Created lazily with double-checked locking, which the volatile field makes correct. Only the
     * context from the first call is kept, and later arguments are ignored.
     */
    private static volatile TrashManager sInstance = null;
    
    private Context mContext;
    
    private TrashManager(Context context) {
        // The application context is stored instead of the caller's context, so the singleton does
        // not keep a short-lived component alive.
        mContext = context.getApplicationContext();
    }
    
    public static TrashManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TrashManager.class) {
                if (sInstance == null) {
                    sInstance = new TrashManager(context);
                }
            }
        }
        return sInstance;
    }
    
    public void init() {
        TransactionService.init(mContext);
    }
    
    public void startTrashScan(String sessionId, int[] flags, Callback callback) {
        TrashTaskManager.getInstance(mContext).startScan(sessionId, null, true, flags, callback);
    }

    public void cleanTrash(String sessionId, int flags, Callback callback) {
        TrashTaskManager.getInstance(mContext).clean(sessionId, flags, 0L, false, true, callback);
    }
    
    public void stopTrashScan(String sessionId) {    	
    	TrashTaskManager.getInstance(mContext).stop(sessionId);
    }
    
    public void cancelCleaning(String sessionId) {    	
    	TrashTaskManager.getInstance(mContext).cancel(sessionId);
    }
    
    public void scanRunningProcesses(Callback callback) {
    	MemoryCleaner.getInstance(mContext).scan(true, true, false, callback);
    }
    
    public void killProcesses(List<String> packages, Callback callback) {
    	MemoryCleaner.getInstance(mContext).kill(packages, callback);
    }
}
