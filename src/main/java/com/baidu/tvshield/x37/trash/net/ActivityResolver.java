/*
 * Reports whether at least one activity matches an intent under the default-category filter,
 * returning false when the package manager is unavailable.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.baidu.tvshield.x37.trash.common.EnvConfig;

import java.util.List;

public class ActivityResolver {
    
	private static final boolean DEBUG = EnvConfig.debug;

    /**
     * A null or empty match list and any exception from the query all yield false, so a true
     * result means at least one activity answered; the stack trace is printed only in debug
     * builds.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager pkgManager = SystemServiceUtils.getPackageManager(context);
        if (pkgManager == null) {
            return false;
        }
        try {
            List<ResolveInfo> infoList = pkgManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (infoList != null && infoList.size() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
        	if (DEBUG) {
        		e.printStackTrace();
        	}
            return false;
        }
    }
}
