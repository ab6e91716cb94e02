/*
 * Wraps an ApplicationInfo together with the PackageManager that loads its label and icon on every
 * call, and reads the system flag bit.
 */
package com.baidu.tvshield.x37.trash.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.baidu.tvshield.x37.trash.net.StringUtils;

/**
 * An installed app, as the process scan shows it.
 */
public class AppEntry {
    private final ApplicationInfo appInfo;
    private final PackageManager pm;

    /**
     * Package-private, so only classes in this package can create one.
     */
    AppEntry(ApplicationInfo appInfo, PackageManager pm) {
        this.appInfo = appInfo;
        this.pm = pm;
    }

    public String getLabel() {
        return StringUtils.trimLeadingWhitespace(appInfo.loadLabel(pm).toString());
    }

    public Drawable getIcon() {
        return appInfo.loadIcon(pm);
    }

    public boolean isSystem() {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
