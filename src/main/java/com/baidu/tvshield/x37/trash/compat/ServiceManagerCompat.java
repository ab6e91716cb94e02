/*
 * Resolves the hidden android.os.ServiceManager class and four of its static methods by reflection
 * at class load. Failures are logged rather than thrown. getServiceBinder wraps getService,
 * returning the named system service's binder or null; PackageCompat uses it with the name
 * "package".
 */
package com.baidu.tvshield.x37.trash.compat;

import android.os.IBinder;

import com.baidu.tvshield.x37.trash.common.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 兼容性代码，对接隐藏api类
 *
 */
public class ServiceManagerCompat {

	private static Class<?> serviceManagerClass;
	private static Method getServiceMethod;
	private static Method checkServiceMethod;
	private static Method addServiceMethod;
	private static Method listServicesMethod;

	static {
		// All lookups share one try, so a missing method leaves it and every later handle null.
		// getService is looked up first, so it is set whenever the class loads.
		try {
			serviceManagerClass = Class.forName("android.os.ServiceManager", false,
					Thread.currentThread().getContextClassLoader());

			getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
			checkServiceMethod = serviceManagerClass.getMethod("checkService", String.class);
			addServiceMethod = serviceManagerClass.getMethod("addService",
					String.class, IBinder.class);
			listServicesMethod = serviceManagerClass.getMethod("listServices");
		} catch (ClassNotFoundException e) {
			Logger.logWarnWithException("ServiceManagerCompat", "unexpected", e);
		} catch (NoSuchMethodException e) {
			Logger.logWarnWithException("ServiceManagerCompat", "unexpected", e);
		}
	}

	
	/**
	 * service is passed as getService's String argument. A non-String value makes invoke throw
	 * IllegalArgumentException, which the generic catch logs, and null is returned.
	 */
	public static IBinder getServiceBinder(Object service) {
		if (getServiceMethod != null) {
			try {
				return (IBinder) getServiceMethod.invoke(null, service);
			} catch (IllegalAccessException e) {
				Logger.logWarnWithException("ServiceManagerCompat", "unexpected", e);
			} catch (InvocationTargetException e) {
				Logger.logWarnWithException("ServiceManagerCompat", "unexpected", e);
			} catch (Exception e) {
				Logger.logWarnWithException("ServiceManagerCompat", "unexpected", e);
			}
		}
		return null;
	}
}
