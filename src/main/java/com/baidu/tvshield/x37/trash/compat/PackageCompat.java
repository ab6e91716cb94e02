/*
 * Looks up hidden PackageInfo, PackageParser, PackageManager and IPackageManager members by
 * reflection once, in three static initializers that run in textual order. The results are kept in
 * static fields that stay null when a lookup fails. Where the platform offers several signatures,
 * the first one found wins, and an int variant field or a paired field records which form was
 * resolved. The public methods check their handle first and turn failures into neutral results:
 * null, 0, -1 or false. getDefaultInstallLocation gets the "package" binder from
 * ServiceManagerCompat and turns it into an interface object through toPackageManager before it
 * invokes anything.
 */
package com.baidu.tvshield.x37.trash.compat;

import android.content.ComponentName;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageCompat {

	private static final boolean debug = EnvConfig.debug;
	
//	====== PackageInfo ======

	private static Field installLocationField;
	
	static {
		try {
			// A missing or inaccessible field leaves this null, and getPackageInstallLocation then
			// returns -1.
			installLocationField = PackageInfo.class.getField("installLocation");
		} catch (SecurityException e) {
			if (debug) e.printStackTrace();
			installLocationField = null;
		} catch (NoSuchFieldException e) {
			if (debug) e.printStackTrace();
			installLocationField = null;
		}
	}

//	============ PackageParser ============

	private static Class<?> packageParserClass;
	private static Class<?> activityClass;
	private static Class<?> serviceClass;
	private static Class<?> componentClass;
	private static Class<?> activityIntentInfoClass;
	private static Class<?> packageClass;
	
	private static Constructor<?> packageParserNameConstructor;
	private static Constructor<?> packageParserConstructor;
	
	private static Method parsePackageWithMetrics;
	private static Method parsePackageWithFlags;
	private static Method collectCertificatesMethod;
	private static Method countActionsMethod;
	private static Method getActionMethod;
	private static Method getPackageSizeInfoMethod;
	private static Method freeStorageAndNotifyMethod;
	private static Method setPackageNameMethod;
	
	private static Field signaturesField;
	private static Field activitiesField;
	private static Field servicesField;
	private static Field receiversField;
	private static Field packageNameField;
	private static Field applicationInfoField;
	private static Field versionCodeField;
	private static Field activityIntentsField;
	private static Field activityInfoField;
	private static Field componentIntentsField;
	private static Field serviceInfoField;
	private static Field requestedPermissionsField;

	static {
		// All PackageParser lookups share one try, so the first missing class, method or field
		// skips every lookup after it, and those handles keep their default null. The catches
		// below only choose which handles are reset.
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			
			packageParserClass = Class.forName("android.content.pm.PackageParser", false, cl);
			activityClass = Class.forName("android.content.pm.PackageParser$Activity", false, cl);
			serviceClass = Class.forName("android.content.pm.PackageParser$Service", false, cl);
			componentClass = Class.forName("android.content.pm.PackageParser$Component", false, cl);
			activityIntentInfoClass = Class.forName("android.content.pm.PackageParser$ActivityIntentInfo", false, cl);
			packageClass = Class.forName("android.content.pm.PackageParser$Package", false, cl);
			
			// The String constructor is preferred. The no-arg one is looked up only when it is
			// absent, so at most one of the two constructor handles is non-null.
			try {
				packageParserNameConstructor = packageParserClass.getConstructor(String.class);
			} catch (NoSuchMethodException e) {
				packageParserNameConstructor = null;
				packageParserConstructor = packageParserClass.getConstructor();
			}
			
			// The four-argument parsePackage (File, String, DisplayMetrics, int) wins. The (File,
			// int) form is looked up only when it is missing. getDeclaredMethod also finds
			// non-public declarations but does not make them accessible.
			try {
				parsePackageWithMetrics = packageParserClass.getDeclaredMethod("parsePackage", 
						File.class, String.class, DisplayMetrics.class, int.class);
			} catch (NoSuchMethodException e) {
				parsePackageWithMetrics = null;
				parsePackageWithFlags = packageParserClass.getDeclaredMethod("parsePackage", 
						File.class, int.class);
			}
			
			collectCertificatesMethod = packageParserClass.getDeclaredMethod("collectCertificates", 
					packageClass, int.class);
			
			countActionsMethod = activityIntentInfoClass.getMethod("countActions");
			getActionMethod = activityIntentInfoClass.getMethod("getAction", int.class);
			
			getPackageSizeInfoMethod = PackageManager.class.getMethod(
					"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			freeStorageAndNotifyMethod = PackageManager.class.getMethod(
					"freeStorageAndNotify", long.class, IPackageDataObserver.class);
			
			// setPackageName is optional. Its absence is caught here, so the field lookups below
			// still run.
			try {
				setPackageNameMethod = packageClass.getDeclaredMethod("setPackageName", String.class);
			} catch (NoSuchMethodException e) {
				if (debug) e.printStackTrace();
				setPackageNameMethod = null;
			}
			
			// getField only returns public fields, so each of these must be public on the parser's
			// Package class.
			signaturesField = packageClass.getField("mSignatures");
			activitiesField = packageClass.getField("activities");
			servicesField = packageClass.getField("services");
			receiversField = packageClass.getField("receivers");
			packageNameField = packageClass.getField("packageName");
			applicationInfoField = packageClass.getField("applicationInfo");
			versionCodeField = packageClass.getField("mVersionCode");
			
			activityIntentsField = activityClass.getField("intents");
			activityInfoField = activityClass.getField("info");
			componentIntentsField = componentClass.getField("intents");
			serviceInfoField = serviceClass.getField("info");
			
			if (debug) Log.d("PackageCompat","==== good, it works");
		} catch (ClassNotFoundException e) {
			if (debug) e.printStackTrace();
			packageParserClass = null;
			activityClass = null;
			serviceClass = null;
			componentClass = null;
			activityIntentInfoClass = null;
		} catch (NoSuchMethodException e) {
			if (debug) e.printStackTrace();
			packageParserConstructor = null;
			parsePackageWithFlags = null;
			getPackageSizeInfoMethod = null;
			freeStorageAndNotifyMethod = null;
		} catch (NoSuchFieldException e) {
			if (debug) e.printStackTrace();
			receiversField = null;
			activityIntentsField = null;
			activityInfoField = null;
			applicationInfoField = null;
			versionCodeField = null;
			packageNameField = null;
			activitiesField = null;
			servicesField = null;
			componentIntentsField = null;
			serviceInfoField = null;
		}
		
		// Kept in its own try so that a failure leaves only this field null. packageParserClass is
		// loaded before packageClass and is cleared when any class fails to load, so whenever this
		// guard passes, packageClass is non-null.
		try {
			if (packageParserClass != null) {
				requestedPermissionsField = packageClass.getField("requestedPermissions");
			}
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "unexpected exception", e);
			}
		}
	}

//	=============== IPackageManager ===============
	
	private static Class<?> iPackageManagerClass;
	private static Method asInterfaceMethod;
	private static Method getInstallLocationMethod;
	private static Method movePackageMethod;
	private static Method setComponentEnabledMethod;
	/**
	 * 1 means the (ComponentName, int, int) form and 2 means the form with a fourth int. It stays
	 * 1 when neither resolves, so check setComponentEnabledMethod for null rather than relying on
	 * the variant.
	 */
	private static int componentEnabledVariant = 1;
	private static Method setApplicationEnabledMethod;
	/**
	 * 1 means the (String, int, int) form, 2 adds an int, and 3 adds an int and a String. It stays
	 * 1 if none is found.
	 */
	private static int applicationEnabledVariant = 1;
	private static Method installPackageMethod;
	private static Method installPackageWithParamsMethod;
	private static Method deletePackageMethod;
	private static Method deletePackageWithFlagsMethod;
	/**
	 * 1 means deletePackage(String, IPackageDeleteObserver, int) and 2 means deletePackageAsUser
	 * with an extra int.
	 */
	private static int deletePackageVariant = 1;

	private static Class<?> verificationParamsClass;
	private static Class<?> manifestDigestClass;
	/**
	 * Resolved in the same try as installPackageWithParamsMethod, so the constructor and the
	 * method are either both set or both left null.
	 */
	private static Constructor<?> verificationParamsConstructor;
	
	static {
		// The one-argument Class.forName uses this class's own loader, unlike the context-loader
		// lookups above. On failure, every getMethod below throws NullPointerException on the null
		// class and its catch absorbs it, so all IPackageManager handles stay null.
		try {
			iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
			asInterfaceMethod = Class.forName("android.content.pm.IPackageManager$Stub")
					.getMethod("asInterface", IBinder.class);
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "unexpected exception", e);
			}
			iPackageManagerClass = null;
			asInterfaceMethod = null;
		}
		
		try {
			getInstallLocationMethod = iPackageManagerClass.getMethod("getInstallLocation");
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		}

		try {
			movePackageMethod = iPackageManagerClass.getMethod("movePackage", String.class,
					IPackageMoveObserver.class, int.class);
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		}
		
		// The three-int form is tried first. The four-int form is tried only when it is missing,
		// and the variant records which one was found.
		try {
			setComponentEnabledMethod = iPackageManagerClass.getMethod(
					"setComponentEnabledSetting", ComponentName.class, int.class, int.class);
			componentEnabledVariant = 1;
		} catch (Exception e) {
			try {
				setComponentEnabledMethod = iPackageManagerClass.getMethod(
						"setComponentEnabledSetting", ComponentName.class, int.class, int.class, int.class);
				componentEnabledVariant = 2;
			} catch (Exception e2) {
				if (debug) {
					Logger.logWarnWithException("PackageCompat", "not supported by system", e2);
				}
			}
		}
		
		// Three signatures are tried in order of growing argument count. Example: if only the
		// (String, int, int, int, String) form exists, applicationEnabledVariant ends at 3.
		try {
			setApplicationEnabledMethod = iPackageManagerClass.getMethod(
					"setApplicationEnabledSetting", String.class, int.class, int.class);
			applicationEnabledVariant = 1;
		} catch (Exception e) {
			try {
				setApplicationEnabledMethod = iPackageManagerClass.getMethod(
						"setApplicationEnabledSetting", String.class, int.class, int.class, int.class);
				applicationEnabledVariant = 2;
			} catch (Exception e2) {
				try {
					setApplicationEnabledMethod = iPackageManagerClass.getMethod(
							"setApplicationEnabledSetting", String.class, int.class, int.class, int.class, String.class);
					applicationEnabledVariant = 3;
				} catch (Exception e3) {
					if (debug) {
						Logger.logWarnWithException("PackageCompat", "not supported by system", e3);
					}
				}
			}
		}
		
		try {
			installPackageMethod = iPackageManagerClass.getMethod("installPackage", Uri.class,
					Class.forName("android.content.pm.IPackageInstallObserver"), int.class, String.class);
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		}
		
		// One try for four lookups: a missing ManifestDigest class also leaves the constructor and
		// installPackageWithParamsMethod null.
		try {
			verificationParamsClass = Class.forName("android.content.pm.VerificationParams",
					false, Thread.currentThread().getContextClassLoader());
			manifestDigestClass = Class.forName("android.content.pm.ManifestDigest", false,
					Thread.currentThread().getContextClassLoader());
			
			verificationParamsConstructor = verificationParamsClass.getConstructor(Uri.class, Uri.class,
					Uri.class, int.class, manifestDigestClass);
			
			installPackageWithParamsMethod = iPackageManagerClass.getMethod("installPackage", String.class,
					IPackageInstallObserver2.class, int.class, String.class, verificationParamsClass, String.class);
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		} catch (Throwable e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		}
		
		// If deletePackage with three arguments is missing, the differently named
		// deletePackageAsUser with a trailing user int is tried, giving variant 2.
		try {
			deletePackageMethod = iPackageManagerClass.getMethod("deletePackage",
					String.class, IPackageDeleteObserver.class, int.class);
			deletePackageVariant = 1;
		} catch (Exception e) {
			try {
				deletePackageMethod = iPackageManagerClass.getMethod("deletePackageAsUser",
						String.class, IPackageDeleteObserver.class, int.class, int.class);
				deletePackageVariant = 2;
			} catch (Exception e2) {
				if (debug) {
					Logger.logWarnWithException("PackageCompat", "not supported by system", e2);
				}
			}
		}

		// Throwable is caught for the same class-loading reason as above, here for
		// IPackageDeleteObserver2.
		try {
			deletePackageWithFlagsMethod = iPackageManagerClass.getMethod("deletePackage",
					String.class, IPackageDeleteObserver2.class, int.class, int.class);
		} catch (Exception e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		} catch (Throwable e) {
			if (debug) {
				Logger.logWarnWithException("PackageCompat", "not supported by system", e);
			}
		}
	}
	

//	=============== static methods ===============


	public static Object toPackageManager(IBinder binder) {
		// Calls the static IPackageManager.Stub.asInterface on the binder. Returns null when the
		// method was not resolved or the call throws.
		if (asInterfaceMethod != null) {
			try {
				return asInterfaceMethod.invoke(null, binder);
			} catch (IllegalAccessException e) {
				if (debug) {
					e.printStackTrace();
				}
				return null;
			} catch (InvocationTargetException e) {
				if (debug) {
					e.printStackTrace();
				}
				return null;
			}
		}
		return null;
	}

	public static int getDefaultInstallLocation() {
		// 0 is returned both when the method is unresolved and when the call fails, so callers
		// cannot tell these cases from a real result of 0.
		if (getInstallLocationMethod == null) {
			return 0;
		}
		
		try {
			// If no "package" binder is found, packageManager is null, and invoking an instance
			// method on null throws NullPointerException. The catch turns that into 0.
			Object packageManager = toPackageManager(ServiceManagerCompat
					.getServiceBinder("package"));
			Integer result = (Integer) getInstallLocationMethod.invoke(packageManager);
			return result;
		} catch (Exception e) {
			if (debug) {
				Log.w("PackageCompat", "Failed to get default install location: " + e);
			}
			return 0;
		}
	}
	
	public static int getPackageInstallLocation(PackageInfo packageInfo) {
		if (installLocationField != null) {
			// packageInfo must not be null: Field.get on an instance field throws
			// NullPointerException, which is not caught here. Only IllegalAccessException falls
			// through to -1.
			try {
				int result = (Integer) installLocationField.get(packageInfo);
				return result;
			} catch (IllegalAccessException e) {
				/* just continue */
			}
		}
		if (debug) {
			Log.e("PackageCompat", "packageInfo_installLocation failure");
		}
		return -1;
	}
	
	public static boolean requestPackageSizeInfo(PackageManager packageManager, String packageName, 
			IPackageStatsObserver observer) {
		if (getPackageSizeInfoMethod != null) {
			// True only means the invoke returned without throwing. Size data is delivered to the
			// observer, not returned. Any exception gives false.
			try {
				getPackageSizeInfoMethod.invoke(packageManager, packageName, observer);
				return true;
			} catch (Exception e) {
				// just continue
			}
		}
		if (debug) {
			Log.e("PackageCompat", "packageManager_getPackageSizeInfo failure");
		}
		return false;
	}
	
	public static boolean freeStorage(PackageManager packageManager, long freeStorageSize,
			IPackageDataObserver observer) {
		if (freeStorageAndNotifyMethod != null) {
			// Only IllegalAccessException and InvocationTargetException are turned into false.
			// Other runtime exceptions from invoke reach the caller.
			try {
				freeStorageAndNotifyMethod.invoke(packageManager, freeStorageSize, observer);
				return true;
			} catch (IllegalAccessException e) {
				// just continue
			} catch (InvocationTargetException e) {
				// just continue
			}
		}
		if (debug) {
			Log.e("PackageCompat", "packageManager_freeStorageAndNotify failure");
		}
		return false;
	}

}
