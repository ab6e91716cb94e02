/*
 * Writes the throwable and its stack trace to the Android log at warning level under the tag
 * CrashReporter.
 */
package com.baidu.tvshield.engine;

import android.util.Log;

/**
 * Records failures of the host's calls into the plug-in; they never reach the host's caller.
 */
public class CrashReporter {

    public static void report(Throwable e) {
        Log.w("CrashReporter", "plugin call failed", e);
    }
}
