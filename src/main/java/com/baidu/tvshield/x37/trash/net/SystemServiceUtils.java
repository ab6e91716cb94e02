/*
 * Wraps ActivityManager and PackageManager lookups so that failures become empty or null results
 * instead of exceptions. The list methods return a new empty ArrayList when the manager is null,
 * when the call throws, or when it returns null, so callers can iterate without checks. The two
 * manager getters swallow any Throwable and return null.
 */
package com.baidu.tvshield.x37.trash.net;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class SystemServiceUtils {

	/**
	 * maxCount is passed straight through to ActivityManager.getRunningServices.
	 */
	public static List<ActivityManager.RunningServiceInfo> getRunningServices(ActivityManager ami, int maxCount) {
		List<ActivityManager.RunningServiceInfo> list = null;
		
		if (ami != null) {
			try {
				list = ami.getRunningServices(maxCount);
			} catch (Exception e) {
			}
		}
		
		if (list == null) {
			list = new ArrayList<ActivityManager.RunningServiceInfo>();
		}
		
		return list;
	}
	
	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager ami) {
		List<ActivityManager.RunningAppProcessInfo> list = null;
		
		if (ami != null) {
			try {
				list = ami.getRunningAppProcesses();
			} catch (Exception e) {
			}
		}
		
		if (list == null) {
			list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		}
		
		return list;
	}
	
	
	/**
	 * flags are passed through unchanged to PackageManager.getInstalledPackages.
	 */
	public static List<PackageInfo> getInstalledPackages(PackageManager pm, int flags) {
		List<PackageInfo> list = null;
		
		if (pm != null) {
			try {
				list = pm.getInstalledPackages(flags);
			} catch (Exception e) {
			}
		}
		
		if (list == null) {
			list = new ArrayList<PackageInfo>();
		}
		
		return list;
	}
	
	
	/**
	 * Unlike the list helpers, this returns null on failure, so callers such as StorageUtils check
	 * the result before use.
	 */
	public static PackageManager getPackageManager(Context context) {
		PackageManager packageManager = null;
		
		try {
            packageManager = context.getPackageManager();
        } catch (Throwable e) {
        }
		
		return packageManager;
	}

    public static ActivityManager getActivityManager(Context context) {
        ActivityManager activityManager = null;

        try {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        } catch (Throwable e) {
        }

        return activityManager;
    }
	
}
