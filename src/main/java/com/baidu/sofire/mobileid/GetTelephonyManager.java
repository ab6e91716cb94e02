/*
 * Gathers alternative ways to obtain a telephony manager object for the first or second SIM. The
 * sources are the standard phone system service, extra system service names, and static getDefault
 * factories on several telephony classes that are loaded by name and invoked by reflection. Each
 * public static method takes only a Context and returns the object or null. MobileId.scanDeviceIds
 * calls every declared method of this class with the context and hands each non-null result to
 * every GetDeviceId accessor. A method added here must keep that single Context parameter so the
 * scan's reflective call matches its arguments.
 */
package com.baidu.sofire.mobileid;

import android.content.Context;

import com.baidu.sofire.mobileid.util.ClassLoaderHelper;
import com.baidu.sofire.mobileid.util.MethodHelper;
import com.baidu.sofire.mobileid.util.ReflectHelper;

import java.lang.reflect.Method;

/**
 * Ways of obtaining a telephony manager object on various dual-SIM devices.
 * All methods take only a Context so they can be tried in turn by reflection.
 */

public class GetTelephonyManager {

    /**
     * Returns the standard phone service; scanDeviceIds casts this to TelephonyManager to obtain
     * the default id that every other id is compared against.
     */
    public static Object getDefaultTm(Context context) {
        return context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static Object getSecondTmSm1(Context context) {
        // Looks up a service registered under the name phone2. getSystemService returns null for
        // an unknown name, and the scan then skips this accessor.
        return context.getSystemService("phone2");
    }

    public static Object getTmByPhone0(Context context) {
        // Context.TELEPHONY_SERVICE + 0 is string concatenation, so this asks for the service
        // named phone0, and getTmByPhone1 likewise asks for phone1.
        return context.getSystemService(Context.TELEPHONY_SERVICE + 0);
    }

    public static Object getTmByPhone1(Context context) {
        return context.getSystemService(Context.TELEPHONY_SERVICE + 1);
    }

    public static Object getFirstTm(Context context) {
        Object teleManager = null;
        try {
            // Loads MultiSimTelephonyManager by name and calls its static getDefault(int) with
            // index 0; getSecondTm repeats this with index 1. A missing class or method ends in
            // the catch and returns null.
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            teleManager = MethodHelper.invoke(getDefaultMethod, telMagCls, 0);
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return teleManager;
    }

    public static Object getSecondTm(Context context) {
        Object teleManager = null;
        try {
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            teleManager = MethodHelper.invoke(getDefaultMethod, telMagCls, 1);
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return teleManager;
    }

    public static Object getMSimTM(Context context) {
        Object teleManager = null;
        try {
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.MSimTelephonyManager");
            // (Class[]) null is given as the parameter types to select the zero-argument
            // getDefault, which is then invoked with no arguments.
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    (Class[]) null);
            teleManager = MethodHelper.invoke(getDefaultMethod, telMagCls);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return teleManager;
    }

    public static Object getFirstTm1(Context context) {
        Object manager = null;
        try {
            // Looks for a static getDefault(int) on the platform TelephonyManager class and calls
            // it with 0. Only ClassNotFoundException is caught here, so any other throwable from
            // the lookup or the call leaves this method, whereas getSecondTm1 catches every
            // Throwable.
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.TelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            manager = MethodHelper.invoke(getDefaultMethod, telMagCls, 0);
        } catch (ClassNotFoundException e) {
            ReflectHelper.handleThrowable(e);
        }
        return manager;
    }

    public static Object getSecondTm1(Context context) {
        Object manager = null;
        try {
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.TelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            manager = MethodHelper.invoke(getDefaultMethod, telMagCls, 1);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return manager;
    }

    public static Object getFirstTm2(Context context) {
        Object obj = null;
        try {
            Class<?> tmCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            // Slot 0 is first passed through MultiSimManager.getLogicalSimSlot, and the object
            // that call returns, not 0 itself, becomes the index given to
            // MultiSimTelephonyManager.getDefault(int).
            Class<?> imsCls = ClassLoaderHelper.loadClass("com.android.internal.telephony.MultiSimManager");
            Object logicalSlot = ReflectHelper.invokeWithArg(imsCls, "getLogicalSimSlot", 0);
            obj = ReflectHelper.invokeMethod(tmCls, "getDefault",
                    new Class<?>[]{int.class}, logicalSlot);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return obj;
    }

    public static Object getSecondTm2(Context context) {
        Object teleManager = null;
        try {
            Class<?> teleMagCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            Class<?> multiSimCls = ClassLoaderHelper.loadClass("com.android.internal.telephony.MultiSimManager");
            // Same translation for physical slot 1: the logical slot returned by
            // getLogicalSimSlot(1) selects the manager.
            Object logicalSlot = ReflectHelper.invokeWithArg(multiSimCls, "getLogicalSimSlot", 1);
            teleManager = ReflectHelper.invokeMethod(teleMagCls, "getDefault",
                    new Class<?>[]{int.class}, logicalSlot);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return teleManager;
    }

    public static Object getFirstTm3(Context context) {
        try {
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            // Both branches return getDefault(0). The second branch runs only when
            // ReflectHelper.isMultiSimSupported() is false, and then only if isSimSlotActive(0) is
            // true; otherwise the method returns null.
            if (ReflectHelper.isMultiSimSupported()) {
                return MethodHelper.invoke(getDefaultMethod, telMagCls, 0);
            } else if (ReflectHelper.isSimSlotActive(0)) {
                return MethodHelper.invoke(getDefaultMethod, telMagCls, 0);
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return null;
    }

    public static Object getSecondTm3(Context context) {
        try {
            Class<?> telMagCls = ClassLoaderHelper.loadClass("android.telephony.MultiSimTelephonyManager");
            Method getDefaultMethod = MethodHelper.findMethod(telMagCls, "getDefault",
                    int.class);
            // When ReflectHelper.isMultiSimSupported() is true, index 1 is returned. Otherwise
            // index 0 is returned, but only when isSimSlotActive(1) holds, and null when it does
            // not.
            if (ReflectHelper.isMultiSimSupported()) {
                return MethodHelper.invoke(getDefaultMethod, telMagCls, 1);
            } else if (ReflectHelper.isSimSlotActive(1)) {
                return MethodHelper.invoke(getDefaultMethod, telMagCls, 0);
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return null;
    }

    public static Object getCPTM(Context context) {
        Object cpTelManager = null;
        try {
            Class<?> cls = ClassLoaderHelper.loadClass("com.yulong.android.telephony.CPTelephonyManager");
            // Uses Class.getDeclaredMethod directly instead of MethodHelper, and
            // setAccessible(true) lets a non-public getDefault be called. The null receiver works
            // only for a static method; otherwise invoke throws and null is returned.
            Method getMethod = cls.getDeclaredMethod("getDefault", new Class[0]);
            getMethod.setAccessible(true);
            cpTelManager = getMethod.invoke(null, new Object[0]);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return cpTelManager;
    }


}
