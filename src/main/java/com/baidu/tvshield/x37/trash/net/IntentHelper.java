/*
 * Reads typed extras from an intent, turning a null intent or any exception raised while reading
 * into a default result. On an exception each method also drops all extras with
 * replaceExtras(null), so later reads of the same intent find no extras instead of failing again.
 * The exception is logged only in debug builds.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

public class IntentHelper {
    
    private static final boolean DEBUG = EnvConfig.debug;

    /**
     * Returns defaultValue both when the extra is absent and when reading fails, so callers cannot
     * tell the two cases apart; getIntExtraSafe behaves the same way.
     */
    public static boolean getBooleanExtraSafe(Intent intent, String name,
            boolean defaultValue) {
        if (intent == null) {
            return defaultValue;
        }
        try {
            return intent.getBooleanExtra(name, defaultValue);
        } catch (Exception e) {
            intent.replaceExtras((Bundle) null);
            if (DEBUG) {
                Logger.logWarnWithException("IntentHelper", "attacked?", e);
            }
            return defaultValue;
        }
    }

    public static int getIntExtraSafe(Intent intent, String name,
            int defaultValue) {
        if (intent == null) {
            return defaultValue;
        }
        try {
            return intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            intent.replaceExtras((Bundle) null);
            if (DEBUG) {
                Logger.logWarnWithException("IntentHelper", "attacked?", e);
            }
            return defaultValue;
        }
    }

    /**
     * The array readers return null for a null intent, a missing extra or a failed read, so
     * callers must null-check the result.
     */
    public static int[] getIntArrayExtraSafe(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getIntArrayExtra(name);
        } catch (Exception e) {
            intent.replaceExtras((Bundle) null);
            if (DEBUG) {
                Logger.logWarnWithException("IntentHelper", "attacked?", e);
            }
            return null;
        }
    }

    public static String[] getStringArrayExtraSafe(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getStringArrayExtra(name);
        } catch (Exception e) {
            intent.replaceExtras((Bundle) null);
            if (DEBUG) {
                Logger.logWarnWithException("IntentHelper", "attacked?", e);
            }
            return null;
        }
    }
}
