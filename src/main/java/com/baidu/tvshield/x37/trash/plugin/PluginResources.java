/*
 * Loads resources from a plugin package that is found at runtime, and forwards log calls to a
 * reporting class, all through reflection so that a missing class or method only yields an empty
 * result. getPluginPath gets a locator object and asks it for the plugin file; getPluginResources
 * builds a Resources over that file and caches it; getPluginAssets caches that Resources' asset
 * manager. Both caches are static and are never cleared, and the getters that fill them
 * synchronize on the class. A failed build leaves the cache null, so the next call tries again.
 */
package com.baidu.tvshield.x37.trash.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.baidu.tvshield.ac.PluginLocator;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.lang.reflect.Method;

public class PluginResources {

    private static final String TAG = PluginResources.class.getSimpleName();

    /**
     * Assigned only when construction succeeds; null means either not yet built or the last
     * attempt failed.
     */
    private static Resources cachedResources = null;
    private static AssetManager assetManager = null;

    // 版本号，日志使用
    
    public static final String VERSION = "1.0.6";

    // 插件包名
    public static final String PACKAGE_NAME = "com.baidu.tvshield.x37";

    /**
     * 获得插件路径
     *
     * @return String 插件路径，不存在或出错时为空串
     */
    public static String getPluginPath() {
        String path = "";
        try {
            // The getInstance method is static, so the receiver passed to invoke is ignored; the
            // result must implement PluginLocator or the cast throws and is caught below.
            Class<?> cls = Class.forName("com.baidu.tvshield.ac.F");
            Method getInstance = cls.getDeclaredMethod("getInstance");
            Object obj = getInstance.invoke(cls);
            path = ((PluginLocator) obj).findPluginPath(PACKAGE_NAME);
            // A path the locator reports but that is not on disk counts as no plugin. A null path
            // makes the File constructor throw, which also ends in an empty string.
            if(!new File(path).exists()){
                path = "";
            }
        } catch (Throwable e) {
            if (EnvConfig.debug) {
                Logger.logWarnWithException(TAG, "Exception : ", e);
            }
            path = "";
        }

        return path;
    }

    /**
     * 获得插件资源
     *
     * @param context
     * @return Resources 插件资源
     */
    public static synchronized Resources getPluginResources(Context context) {
        if (cachedResources != null) {
            return cachedResources;
        } else {
            String pluginApkPath = getPluginPath();
            // Returns early without touching the cache, so a plugin that appears later is picked
            // up on a later call.
            if (TextUtils.isEmpty(pluginApkPath))
                return null;

            Resources superRes = context.getResources();
            AssetManager newAssetManager = null;
            try {
                newAssetManager = AssetManager.class.newInstance();
                // addAssetPath is not public API, so it is reached by reflection on a freshly
                // created AssetManager.
                Method execMethod = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
                execMethod.invoke(newAssetManager, pluginApkPath);
                // The host's display metrics and configuration are reused so that plugin resources
                // resolve with the same density and locale qualifiers as the host.
                cachedResources = new Resources(newAssetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
            } catch (Throwable e) {
                if (EnvConfig.debug) {
                    Logger.logWarnWithException(TAG, "Exception : ", e);
                }
            }

            return cachedResources;
        }
    }

    /**
     * 获得插件Asset
     *
     * @param context
     * @return Assets 插件asset
     */
    public static synchronized AssetManager getPluginAssets(Context context) {
        if (assetManager != null) {
            return assetManager;
        } else {
            // Both methods lock the class monitor, which is reentrant, so this nested synchronized
            // call cannot deadlock.
            Resources resources = getPluginResources(context);
            if (resources != null)
                assetManager = resources.getAssets();

            return assetManager;
        }
    }

    /**
     * init 日志
     *
     * @param context
     * @return int 总是 0
     */
    public static int initLog(Context context) {
        if (EnvConfig.debug) {
            Logger.logDebug(TAG, "CommonUtils init log");
        }

        try {
            Class<?> cls = Class.forName("com.baidu.tvshield.rp.Report");
            Method getInstance = cls.getDeclaredMethod("getInstance", Context.class);

            Object obj = getInstance.invoke(cls, context);
            if (obj != null) {
                // The method is looked up by its five-String signature; if it is absent, the
                // exception is swallowed like any other failure.
                Method method = cls.getDeclaredMethod("i", String.class, String.class, String.class, String.class, String.class);
                method.invoke(obj, "x37", PACKAGE_NAME, VERSION, "1056003", "1056002");
            }
        } catch (Throwable e) {
            if (EnvConfig.debug) {
                Logger.logWarnWithException(TAG, "initLog Exp : ", e);
            }
        }

        // Callers cannot tell success from failure, since every path returns 0.
        return 0;
    }

    /**
     * 发送日志
     *
     * @param context
     * @param logString
     * @return int 总是 0
     */
    public static int sendLog(Context context, String logString) {
        if (EnvConfig.debug) {
            Logger.logDebug(TAG, "CommonUtils sendLog : " + logString);
        }

        try {
            Class<?> cls = Class.forName("com.baidu.tvshield.rp.Report");
            Method getInstance = cls.getDeclaredMethod("getInstance", Context.class);

            Object obj = getInstance.invoke(cls, context);
            if (obj != null) {
                // The report instance is looked up again on every call; nothing is cached here.
                Method method = cls.getDeclaredMethod("s", String.class);
                method.invoke(obj, logString);
            }
        } catch (Throwable e) {
            if (EnvConfig.debug) {
                Logger.logWarnWithException(TAG, "sendLog Exp : ", e);
            }
        }

        return 0;
    }

}
