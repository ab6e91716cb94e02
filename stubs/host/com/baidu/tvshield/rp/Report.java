package com.baidu.tvshield.rp;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the host app's reporter: it writes each report that a plug-in hands it to the log,
 * under the tag "Report".
 */
public class Report {
    private static final Report sInstance = new Report();

    public static Report getInstance(Context context) {
        return sInstance;
    }

    public void s(String report) {
        Log.i("Report", report);
    }
}
