/*
 * Eager singleton that builds an AppEntry from PackageManager.getApplicationInfo with flags 0. It
 * reads the context from AppContextHolder, so AppContextHolder.init must run first. Otherwise
 * getAppEntry throws NullPointerException.
 */
package com.baidu.tvshield.x37.trash.apps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.tvshield.x37.trash.net.AppContextHolder;

/**
 * Looks up installed apps with the context that init keeps.
 */
public class AppInfoManager {
    private static final AppInfoManager sInstance = new AppInfoManager();

    public static AppInfoManager getInstance() {
        return sInstance;
    }

    /**
     * null when the package is not installed.
     */
    public AppEntry getAppEntry(String pkg) {
        Context context = AppContextHolder.getContext();
        PackageManager pm = context.getPackageManager();
        try {
            return new AppEntry(pm.getApplicationInfo(pkg, 0), pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
