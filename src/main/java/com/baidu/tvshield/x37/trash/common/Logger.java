/*
 * Thin pass-throughs to android.util.Log at debug, info, warn and error levels with the given tag.
 * No filtering happens here, so every call is logged whatever EnvConfig.debug says. StatsReporter
 * checks its own debug flag before calling.
 */
package com.baidu.tvshield.x37.trash.common;

import android.util.Log;

/**
 * The plugin's log calls, written to android.util.Log.
 */
public class Logger {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarnWithException(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logErrorWithException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
