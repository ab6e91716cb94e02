/*
 * Keeps one process-wide reporter tied to the application context. For each reported event it logs
 * the key and JSON when debugging is on, then writes the key into the caller's JSON object under
 * "category".
 */
package com.baidu.tvshield.x37.trash.util;

import android.content.Context;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsReporter {
    public static boolean DEBUG = EnvConfig.debug;
    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built reporter.
     */
    private static volatile StatsReporter instance = null;
    private Context appContext;

    private StatsReporter(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static StatsReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    instance = new StatsReporter(context);
                }
            }
        }
        return instance;
    }

    public void reportEvent(String key, JSONObject json) {
        if (DEBUG) {
            Logger.logDebug("LibStatsReporter", "report event, key: " + key + ", json: " + json);
        }
        // A null json is still logged but left untouched. A non-null one is changed in place, so
        // the caller sees the added key.
        if (json != null) {
            try {
                json.put("category", key);
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }
}
