/*
 * Reads assets through PluginResources and leaves database setup to AppDataDbOpenHelper.setupDb.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;
import android.content.res.AssetManager;

import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.plugin.PluginResources;

/**
 * The app data that ships in the plugin package's assets.
 */
public class AppDataUpdater {

    public static AssetManager getAssets(Context ctx) {
        // The AssetManager comes from PluginResources.getPluginAssets, not from ctx.getAssets().
        return PluginResources.getPluginAssets(ctx);
    }

    /**
     * Sets up appdata.db from the assets when it is missing or was never copied.
     */
    public static void update(Context ctx) {
        AppDataDbOpenHelper.setupDb(ctx);
    }
}
