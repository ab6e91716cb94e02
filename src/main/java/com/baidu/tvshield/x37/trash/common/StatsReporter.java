/*
 * Builds JSON reports under one event id and passes them to PluginResources.sendLog. reportEvent
 * wraps one key and integer value as the payload, and the private sendReport adds the common
 * section with the time and app key. putCategory only edits the caller's JSON. Errors are printed
 * only when debug is on, and debug is copied from EnvConfig.debug at class load.
 */
package com.baidu.tvshield.x37.trash.common;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.tvshield.x37.EngineImpl;
import com.baidu.tvshield.x37.trash.plugin.PluginResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that wraps payloads in the report envelope and hands them to
 * PluginResources.sendLog.
 */
public class StatsReporter {
    /**
     * Public and static, so changing it at run time affects every caller.
     */
    public static boolean debug = EnvConfig.debug;

    private Context appContext;

    private static volatile StatsReporter instance = null;

    private StatsReporter(Context context) {
        // Keeps the application context so the singleton does not hold an Activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking, which relies on instance being volatile. Contexts passed after the
     * first call are ignored.
     */
    public static StatsReporter getInstance(Context context) {
        if (instance == null)
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    // A null context throws NullPointerException in the constructor, which leaves
                    // instance null so the next call tries again.
                    instance = new StatsReporter(context);
                }
            }
        return instance;
    }

    public void reportEvent(String contentKey, int value) {
        if (debug)
            Logger.logDebug("LibStatsReporter", "report event, contentKey: " + contentKey
                    + ", value: " + value);
        JSONObject payload = new JSONObject();
        try {
            // Example: reportEvent("clean", 3) sends the payload {"clean":3} under event id
            // "1056101".
            payload.put(contentKey, value);
            // sendReport's int result is dropped, so callers cannot tell whether the report went
            // out.
            sendReport(this.appContext, "1056101", payload);
        } catch (JSONException e) {
            if (debug)
                e.printStackTrace();
        }
    }

    /**
     * Builds "Common_section" with numbered fields: "0" is the time in ms, "3" the app key, "8"
     * "x37", "9" "1.0.6" and "10" the event id. "Module_section" is a one-element array holding
     * the payload. Returns sendLog's result, or -1 if anything throws.
     */
    private static int sendReport(Context context,
                                  String eventId, JSONObject payload) {
        int result = -1;
        try {
            JSONObject report = new JSONObject();
            JSONObject common = new JSONObject();
            // Wall-clock time as a decimal string, not a number.
            common.put("0", Long.toString(System.currentTimeMillis()));
            common.put("1", "");
            common.put("2", "");
            // String.valueOf turns a null key into the text "null" rather than failing.
            common.put("3", String.valueOf(EngineImpl.getAppKey()));
            common.put("4", 0);
            common.put("5", 0);
            common.put("6", 0);
            common.put("7", 0);
            if (TextUtils.isEmpty("x37"))
                common.put("8", "x37");
            else
                common.put("8", "x37");
            if (TextUtils.isEmpty("1.0.6"))
                common.put("9", "0");
            else {
                common.put("9", "1.0.6");
            }
            common.put("10", eventId);

            report.put("Common_section", common);

            JSONArray modules = new JSONArray();
            modules.put(payload);
            report.put("Module_section", modules);

            // Any Throwable from building or sending, including one from sendLog, leaves result at
            // -1.
            result = PluginResources.sendLog(context,
                    report.toString());
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Only tags the object in place with its category and sends nothing. A null object is ignored.
     */
    public void putCategory(String category, JSONObject json) {
        if (debug)
            Logger.logDebug("LibStatsReporter", "report event, key: " + category + ", json: "
                    + json);
        if (json != null)
            try {
                // JSONObject.put replaces an earlier "category" value, and a null category removes
                // the key.
                json.put("category", category);
            } catch (JSONException e) {
                if (debug)
                    e.printStackTrace();
            }
    }
}
