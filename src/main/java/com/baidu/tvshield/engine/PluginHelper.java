/*
 * Helper for the plugin package: finds its file, opens that file's assets through a separately
 * built AssetManager, and reads a value from a properties asset. applyPluginVersion chains these
 * steps: findPluginPath, then getAssetManager, then readProperty, and finally a
 * "setPkgNameVersion" invoke. Failures along the way are logged and turned into "" or null rather
 * than thrown.
 */
package com.baidu.tvshield.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.baidu.tvshield.ac.FI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class PluginHelper {

    /**
     * Every failure reported by this helper and by the engine facade goes to CrashReporter.report.
     */
    public static void logException(Throwable e) {
        CrashReporter.report(e);
    }

    public static void applyPluginVersion(Context context) {
        // useLocal is false, so the version is read from the plugin file's own assets, not the
        // host's. It is "" when any step fails and null when the key is absent, and it is passed
        // on in either case.
        String version = readProperty(context, "content.properties", "version", false);
        PluginProxy.getInstance(context).invoke("setPkgNameVersion",
                new Class[] {String.class, String.class},
                "com.baidu.tvshield.x37", version);
    }

    /**
     * Returns the key's value, null when the key is missing, or "" on any failure. A null
     * AssetManager makes assets.open throw NullPointerException, which the catch turns into "".
     */
    public static String readProperty(Context context, String fileName, String key, boolean useLocal) {
        InputStream in = null;
        AssetManager assets = null;
        try {
            Properties prop = new Properties();
            assets = getAssetManager(context, useLocal);
            in = assets.open(fileName);
            prop.load(in);
            return prop.getProperty(key);
        } catch (Throwable  e) {
            logException(e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
            // only the plug-in's own asset manager is closed, never the context's
            if (assets != null && !useLocal) {
                assets.close();
            }
        }
    }

    /**
     * With useLocal the host context's manager is returned. Otherwise a new AssetManager is
     * created and its addAssetPath method is called by reflection with the plugin path. The result
     * is null when no path is found or reflection fails.
     */
    public static AssetManager getAssetManager(Context context, boolean useLocal) {
        try {
            if (useLocal) {
                return context.getAssets();
            }

            String pluginPath = findPluginPath();
            if (TextUtils.isEmpty(pluginPath)) {
                return null;
            }
            AssetManager am = AssetManager.class.newInstance();
            Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            method.invoke(am, pluginPath);
            return am;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * Gets the path from the F singleton, loaded by name and cast to FI. The result is "" when the
     * file does not exist or any exception occurs; a null path fails in new File and is caught.
     * Errors here are only printed, not sent to CrashReporter.
     */
    public static String findPluginPath() {
        try {
            Class<?> cls = Class.forName("com.baidu.tvshield.ac.F");
            FI f = (FI) cls.getDeclaredMethod("getInstance").invoke(cls);
            String path = f.getPluginPath("com.baidu.tvshield.x37");
            if (new File(path).exists()) {
                return path;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
