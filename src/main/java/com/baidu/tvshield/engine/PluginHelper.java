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

    public static void logException(Throwable e) {
        CrashReporter.report(e);
    }

    public static void applyPluginVersion(Context context) {
        String version = readProperty(context, "content.properties", "version", false);
        PluginProxy.getInstance(context).invoke("setPkgNameVersion",
                new Class[] {String.class, String.class},
                "com.baidu.tvshield.x37", version);
    }

    public static String readProperty(Context context, String lib, String key, boolean useLocal) {
        InputStream in = null;
        AssetManager assets = null;
        try {
            Properties prop = new Properties();
            assets = getAssetManager(context, useLocal);
            in = assets.open(lib);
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

    public static AssetManager getAssetManager(Context context, boolean updater) {
        try {
            if (updater) {
                return context.getAssets();
            }

            String DIR = findPluginPath();
            if (TextUtils.isEmpty(DIR)) {
                return null;
            }
            AssetManager am = AssetManager.class.newInstance();
            Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            method.invoke(am, DIR);
            return am;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static String findPluginPath() {
        try {
            Class<?> F = Class.forName("com.baidu.tvshield.ac.F");
            FI f = (FI) F.getDeclaredMethod("getInstance").invoke(F);
            String s = f.getPluginPath("com.baidu.tvshield.x37");
            if (new File(s).exists()) {
                return s;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
