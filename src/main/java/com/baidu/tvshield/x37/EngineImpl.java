/*
 * Plugin-side engine whose method names and parameter types match the strings the host facade in
 * com.baidu.tvshield.engine passes to PluginProxy. One instance holds the first caller's context.
 * The keys are stored in static fields and in EnvConfig. init starts TrashManager and always
 * reports success. The trash and process calls delegate to TrashManager. unload, unloadMe and
 * setBusy only log, and setRunStatus does nothing.
 */
package com.baidu.tvshield.x37;

import android.content.Context;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.trash.TrashManager;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.List;

public class EngineImpl {

    private final static String TAG = "EngineImpl";

    private static EngineImpl sInstance;
    private Context mContext;
    /**
     * Static, so getAppKey and getSecKey work without an instance; both are null until
     * setSecurityVerifyInfo runs.
     */
    private static String sAppKey;
    private static String sSecKey;

    private EngineImpl(Context context) {
        mContext = context;
    }

    public static synchronized EngineImpl getInstance(Context context) {
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "getInstance : " + (sInstance == null));
        }
        if (sInstance == null) {
            sInstance = new EngineImpl(context);
        }
        return sInstance;
    }

    /**
     * Writes both keys to the static fields and to EnvConfig. Only the app key is logged, never
     * the secret.
     */
    public void setSecurityVerifyInfo(String appKey, String secKey) {
        sAppKey = appKey;
        sSecKey = secKey;
        EnvConfig.appKey = appKey;
        EnvConfig.appSecret = secKey;
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "setSecurityVerifyInfo called appKey : " + appKey);
        }
    }

    /**
     * The version and flag are ignored, and the result is always true. Each call starts the host
     * service again through TrashManager.init.
     */
    public boolean init(int aEngineVersion, boolean aOnlyM) {
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "init called");
        }
        TrashManager.getInstance(mContext).init();
        return true;
    }

    public void unload() {
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "unload called");
        }
    }

    public void unloadMe() {
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "unloadMe called");
        }
    }

    public void setBusy(boolean isBusy) {
        if (EnvConfig.debug) {
            Logger.logInfo(TAG, "setBusy called");
        }
    }

    public static String getAppKey(){
        return sAppKey;
    }

    public static String getSecKey(){
        return sSecKey;
    }

    public void setRunStatus(int aStatus) {

    }

    public void startTrashScan(String clientId, int[] trashTypes, final Callback callback) {
        TrashManager.getInstance(mContext).startScan(clientId, trashTypes, callback);
    }

    public void cleanTrash(String clientId, final Callback callback) {
        // Privacy flags are always 0 from this entry point.
        TrashManager.getInstance(mContext).cleanTrash(clientId, 0, callback);
    }

    public void stopTrashScan(String clientId) {
        TrashManager.getInstance(mContext).stopScan(clientId);
    }

    public void cancelCleaning(String clientId) {
        TrashManager.getInstance(mContext).cancelCleaning(clientId);
    }

    public void scanRunningProcesses(Callback callback) {
        TrashManager.getInstance(mContext).scanRunningProcesses(callback);
    }

    public void killProcesses(List<String> pkgs, Callback callback) {
        TrashManager.getInstance(mContext).killProcesses(pkgs, callback);
    }
}
