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
    public static boolean debug = EnvConfig.debug;

    private Context appContext;

    private static volatile StatsReporter instance = null;

    private StatsReporter(Context paramContext) {
        // Keeps the application context so the singleton does not hold an Activity.
        this.appContext = paramContext.getApplicationContext();
    }

    /**
     * Double-checked locking, which relies on instance being volatile. Contexts passed after the
     * first call are ignored.
     */
    public static StatsReporter getInstance(Context paramContext) {
        if (instance == null)
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    instance = new StatsReporter(paramContext);
                }
            }
        return instance;
    }

    public void reportEvent(String paramString, int paramInt) {
        if (debug)
            Logger.logDebug("LibStatsReporter", "report event, contentKey: " + paramString
                    + ", value: " + paramInt);
        JSONObject localJSONObject = new JSONObject();
        try {
            localJSONObject.put(paramString, paramInt);
            sendReport(this.appContext, "1056101", localJSONObject);
        } catch (JSONException localJSONException) {
            if (debug)
                localJSONException.printStackTrace();
        }
    }

    /**
     * Builds "Common_section" with numbered fields: "0" is the time in ms, "3" the app key, "8"
     * "x37", "9" "1.0.6" and "10" the event id. "Module_section" is a one-element array holding
     * the payload. Returns sendLog's result, or -1 if anything throws.
     */
    private static int sendReport(Context paramActivity,
                                  String paramString, JSONObject paramJSONObject) {
        int result = -1;
        try {
            JSONObject localJSONObject = new JSONObject();
            JSONObject subJSONObject = new JSONObject();
            subJSONObject.put("0", Long.toString(System.currentTimeMillis()));
            subJSONObject.put("1", "");
            subJSONObject.put("2", "");
            subJSONObject.put("3", String.valueOf(EngineImpl.getAppKey()));
            subJSONObject.put("4", 0);
            subJSONObject.put("5", 0);
            subJSONObject.put("6", 0);
            subJSONObject.put("7", 0);
            if (TextUtils.isEmpty("x37"))
                subJSONObject.put("8", "x37");
            else
                subJSONObject.put("8", "x37");
            if (TextUtils.isEmpty("1.0.6"))
                subJSONObject.put("9", "0");
            else {
                subJSONObject.put("9", "1.0.6");
            }
            subJSONObject.put("10", paramString);

            localJSONObject.put("Common_section", subJSONObject);

            JSONArray localJSONArray = new JSONArray();
            localJSONArray.put(paramJSONObject);
            localJSONObject.put("Module_section", localJSONArray);

            result = PluginResources.sendLog(paramActivity,
                    localJSONObject.toString());
        } catch (Throwable localThrowable) {
        }
        return result;
    }

    /**
     * Only tags the object in place with its category and sends nothing. A null object is ignored.
     */
    public void putCategory(String paramString, JSONObject paramJSONObject) {
        if (debug)
            Logger.logDebug("LibStatsReporter", "report event, key: " + paramString + ", json: "
                    + paramJSONObject);
        if (paramJSONObject != null)
            try {
                paramJSONObject.put("category", paramString);
            } catch (JSONException localJSONException) {
                if (debug)
                    localJSONException.printStackTrace();
            }
    }
}
