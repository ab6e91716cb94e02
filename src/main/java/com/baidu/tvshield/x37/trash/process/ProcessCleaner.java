/*
 * Front end for scanning and killing app processes, held as one lazily created instance. Scans are
 * handed to the ProcessManager singleton with fixed filtering. Results arrive through a
 * ScanListener, or through a Callback wrapped in CallbackScanListener. Kills take one snapshot of
 * the running process UIDs and pass each package with that snapshot to
 * PackageUtils.killPackageProcess.
 */
package com.baidu.tvshield.x37.trash.process;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.x37.trash.net.PackageUtils;
import com.baidu.tvshield.x37.trash.net.ProcessUtils;

import java.util.List;

public class ProcessCleaner {
    private Context appContext;
    private volatile static ProcessCleaner instance;

    private ProcessCleaner(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to the
        // caller's Activity or Service.
        appContext = context.getApplicationContext();
    }

    public static ProcessCleaner getInstance(Context context) {
        if (instance == null) {
            synchronized (ProcessCleaner.class) {
                if (instance == null) {
                    instance = new ProcessCleaner(context);
                }
            }
        }
        return instance;
    }

    public void scanProcesses(boolean withIcon, boolean withMemory, boolean safe, ScanListener listener) {
        // Passes withNotKill false and withService true, so the list given to onScanFinished holds
        // only packages whose killSuggested flag is set.
        ProcessManager.getInstance(appContext).
                scanRunningProcesses(appContext, withIcon, withMemory, false, true, listener);
    }

    public void scanProcesses(boolean withIcon, boolean withMemory, boolean safe, Callback callback) {
        ProcessManager.getInstance(appContext).
                scanRunningProcesses(appContext, withIcon, withMemory,
                        false, true, new CallbackScanListener(callback));
    }

    public void scanProcesses(ScanListener listener) {
        scanProcesses(true, true, false, listener);
    }

    /**
     * Blocks the calling thread. It kills every listed package in list order, calling onProgress1
     * after each one, then runs garbage collection and sleeps for 500 ms before returning.
     */
    public void cleanPackages(List<String> packageList, Callback callback) {

        if (callback != null) {
            callback.onBegin();
        }

        // The UID snapshot is taken once, before any kill, and is shared by every package in the
        // list.
        SparseIntArray processUids = ProcessUtils.getRunningProcessUids();
        for (String packageName : packageList) {

            PackageUtils.killPackageProcess(appContext, packageName, processUids);
            if (callback != null) {
                callback.onProgress1(packageName);
            }
        }

        if (callback != null) {
            callback.onEnd();
        }

        // Collects garbage, runs finalizers, collects again, then pauses 500 ms before returning.
        System.gc();
        System.runFinalization();
        System.gc();
        SystemClock.sleep(500);
    }

    public void cleanProcess(ProcessInfo pinfo, CleanCallback callback) {
        SparseIntArray processUids = ProcessUtils.getRunningProcessUids();
        PackageUtils.killPackageProcess(appContext, pinfo.packageName, processUids);
        if (callback != null) {
            callback.onCleaned(pinfo);
        }
    }
}
