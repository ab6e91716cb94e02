/*
 * Host-side facade that turns each engine call into a PluginProxy.invoke with a method name,
 * parameter types and arguments, and maps the returned Object back to a Java result. One shared
 * instance keeps the Context from the first getInstance call and uses it for every proxy lookup.
 * init first hands the plugin its version through PluginHelper, then invokes "init". Trash and
 * process calls catch every Throwable and report it through PluginHelper.logException. The
 * lifecycle calls (setSecurityVerifyInfo, unload, setBusy, setRunStatus, start, stop) let
 * exceptions reach the caller.
 */
package com.baidu.tvshield.engine;

import android.content.Context;

import com.baidu.tvshield.ac.Callback;

import java.util.List;

public class EngineImpl {
    /**
     * Created by the first getInstance call and kept after that; contexts passed to later calls
     * are ignored.
     */
    private static EngineImpl sInstance;

    private Context mContext;

    private EngineImpl(Context context) {
        mContext = context;
    }

    /**
     * Synchronized, so two threads racing on the first call still create a single instance bound
     * to the first caller's context.
     */
    public static synchronized EngineImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EngineImpl(context);
        }
        return sInstance;
    }

    public void setSecurityVerifyInfo(String appKey, String secKey) {
        PluginProxy.getInstance(mContext).invoke("setSecurityVerifyInfo",
                new Class[] {String.class, String.class}, appKey, secKey);
    }

    /**
     * applyPluginVersion must run before the "init" invoke so the plugin already holds its package
     * name and version. Only a Boolean result is passed back; a null result or any other type
     * gives false.
     */
    public synchronized boolean init(int aEngineVersion, boolean aOnlyM) {
        PluginHelper.applyPluginVersion(mContext);
        Object result = PluginProxy.getInstance(mContext).invoke("init",
                        new Class[] {int.class, boolean.class}, aEngineVersion, aOnlyM);
        if (result == null) {
            return false;
        }

        if (result.getClass() == boolean.class || result instanceof Boolean) {
            return (Boolean) result;
        }
        return false;
    }

    public void unload() {
        PluginProxy.getInstance(mContext).invoke("unload");
    }

    public void setBusy(boolean isBusy) {
        PluginProxy.getInstance(mContext).invoke("setBusy", new Class[] {boolean.class}, isBusy);
    }

    public void setRunStatus(int aStatus) {
        PluginProxy.getInstance(mContext).invoke("setRunStatus", new Class[] { int.class, }, aStatus);
    }

    /**
     * Returns true only when the plugin's result is exactly a Boolean true; null or any other
     * result type yields false, so a missing result looks the same as a refusal.
     */
    public Boolean start(int aScanFlag) {
        Object result = PluginProxy.getInstance(mContext).invoke("start", new Class[] { int.class }, aScanFlag);
        if (result == null) {
            return false;
        }

        if (result.getClass() == Boolean.class) {
            return (Boolean) result;
        }
        return false;
    }

    /**
     * Result is mapped the same way as start: only a Boolean is passed back, anything else is
     * false.
     */
    public Boolean stop() {
        Object result = PluginProxy.getInstance(mContext).invoke("stop");
        if (result == null) {
            return false;
        }

        if (result.getClass() == Boolean.class) {
            return (Boolean) result;
        }
        return false;
    }

    /**
     * Any Throwable from the proxy is reported and swallowed, so the caller gets no failure signal
     * from this method itself. The same pattern repeats in the trash and process methods below.
     */
    public void startTrashScan(String clientId, int[] trashTypes, final Callback callback) {
        try {
            PluginProxy.getInstance(mContext).invoke("startTrashScan", new Class[] {String.class, int[].class, Callback.class,},
                    clientId, trashTypes, callback);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }

    public void cleanTrash(String clientId, final Callback callback) {
        try {
            PluginProxy.getInstance(mContext).invoke("cleanTrash",
                    new Class[] {String.class, Callback.class }, clientId, callback);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }

    public void stopTrashScan(String clientId) {
        try {
            PluginProxy.getInstance(mContext).invoke("stopTrashScan", new Class[] {String.class,}, clientId);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }

    public void cancelCleaning(String clientId) {
        try {
            PluginProxy.getInstance(mContext).invoke("cancelCleaning", new Class[] {String.class,}, clientId);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }

    public void scanRunningProcesses(Callback callback) {
        try {
            PluginProxy.getInstance(mContext).invoke("scanRunningProcesses",
                    new Class[] { Callback.class }, callback);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }

    public void killProcesses(List<String> pkgs, Callback callback) {
        try {
            PluginProxy.getInstance(mContext).invoke("killProcesses",
                    new Class[] { List.class, Callback.class }, pkgs, callback);
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
    }
}
