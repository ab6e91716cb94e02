/*
 * Looks up hidden activity-manager members by reflection once, at class load, and keeps them in
 * static fields. The fields are ActivityManagerNative.asInterface and IActivityManager's
 * forceStopPackage and clearApplicationUserData. Each IActivityManager method is tried first
 * without a trailing user int and then with one. A boolean records which form was found, so an
 * invoker knows whether to append the user id. A lookup that fails leaves its handle null.
 * killBackgroundApp does not use any of these handles. It calls the public ActivityManager API
 * directly.
 */
package com.baidu.tvshield.x37.trash.compat;

import android.app.ActivityManager;
import android.content.pm.IPackageDataObserver;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * 兼容性代码，对接隐藏API类
 *
 */
public class ActivityManagerCompat {
	
	private static Class<?> activityManagerNativeClass;
	private static Class<?> iActivityManagerClass;
	
	private static Method asInterfaceMethod;
	private static Method forceStopPackageMethod;
	private static Method clearApplicationUserDataMethod;
	
	/**
	 * True only when the (String, int) overload was resolved. A caller must then pass a user id as
	 * the second argument.
	 */
	private static boolean forceStopPackageWithUser;
	private static boolean clearApplicationUserDataWithUser;
	
	static {
		// Both classes are loaded without initialization through the thread's context loader. Any
		// failure clears all three handles together.
		try {
			activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative", false, Thread.currentThread().getContextClassLoader());
			asInterfaceMethod = activityManagerNativeClass.getMethod("asInterface", IBinder.class);
			iActivityManagerClass = Class.forName("android.app.IActivityManager", false, Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			activityManagerNativeClass = null;
			asInterfaceMethod = null;
			iActivityManagerClass = null;
		}
		
		// If iActivityManagerClass is null, this getMethod throws NullPointerException. Both
		// catches absorb it, so forceStopPackageMethod ends up null and the flag stays false.
		try {
			// 不带 user 参数
			forceStopPackageMethod = iActivityManagerClass.getMethod("forceStopPackage", String.class);
		} catch (Exception e) {
			try {
				// 带 user 参数
				Class<?>[] paramsType = { String.class, int.class };
				forceStopPackageMethod = iActivityManagerClass.getMethod("forceStopPackage", paramsType);
				forceStopPackageWithUser = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				forceStopPackageMethod = null;
			}
		}
		
		// Same order as above: the (String, IPackageDataObserver) form is tried before the form
		// that adds a user int.
		try {
			// 不带 user 参数
			clearApplicationUserDataMethod = iActivityManagerClass.getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);
		} catch (Exception e) {
			try {
				// 带 user 参数
				Class<?>[] paramsType = { String.class, IPackageDataObserver.class, int.class };
				clearApplicationUserDataMethod = iActivityManagerClass.getMethod("clearApplicationUserData", paramsType);
				clearApplicationUserDataWithUser = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				clearApplicationUserDataMethod = null;
			}
		}
	}

	/**
	 * Calls the public ActivityManager.killBackgroundProcesses, which requires the
	 * KILL_BACKGROUND_PROCESSES permission.
	 */
	public static void killBackgroundApp(ActivityManager activityManager, String packageName) {
		activityManager.killBackgroundProcesses(packageName);
	}
}
