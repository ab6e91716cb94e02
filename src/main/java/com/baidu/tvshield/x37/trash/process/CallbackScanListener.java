/*
 * Turns the events of a process scan into Callback calls. Scan start maps to onBegin, and each
 * progress step passes the package name, label, icon, memory, foreground and system flags to
 * onProgress1. Scan finish maps to onEnd. The list-ready event has no counterpart, and a null
 * callback makes every event a no-op.
 */
package com.baidu.tvshield.x37.trash.process;

import com.baidu.tvshield.ac.Callback;

import java.util.List;

public class CallbackScanListener implements ScanListener {
    private Callback callback;

    public CallbackScanListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onScanStart() {
        if (callback != null) {
            callback.onBegin();
        }
    }

    @Override
    public void onListReady(List<ProcessInfo> pList) {
    }

    @Override
    public void onProgress(ProcessInfo pInfo, int progress) {
        if (callback != null) {
            callback.onProgress1(progress, pInfo.packageName, pInfo.label, pInfo.icon,
                    pInfo.memorySize, pInfo.foreground, pInfo.system);
        }

    }

    @Override
    public void onScanFinished(List<ProcessInfo> pList) {
        if (callback != null) {
            callback.onEnd();
        }

    }

}
