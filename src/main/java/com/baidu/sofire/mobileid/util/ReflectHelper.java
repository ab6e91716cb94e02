/*
 * Calls TelephonyManager and SubscriptionManager methods by name to read SIM state and
 * subscription ids for each slot. invokeMethod finds the method through MethodHelper.findMethod
 * and, unlike MethodHelper.invoke, lets failures propagate. invokeWithArg picks the parameter type
 * from the argument. The boolean checks catch everything and return false, while getSubId and
 * getTelephonyForSlot throw.
 */
package com.baidu.sofire.mobileid.util;

import android.telephony.TelephonyManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Reflective calls on telephony classes, whose hidden and vendor methods differ between devices.
 * A target that is a Class gets a static call.
 */
public class ReflectHelper {
    /**
     * Failed device id lookups are expected on most devices, so they are dropped.
     */
    public static void handleThrowable(Throwable th) {
    }

    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // A null types array means a no-argument method. An exception thrown inside the called
        // method arrives as InvocationTargetException.
        Method m = MethodHelper.findMethod(c, name, types == null ? new Class<?>[0] : types);
        if (m == null) {
            throw new NoSuchMethodException(name);
        }
        return m.invoke(target instanceof Class ? null : target, args == null ? new Object[0] : args);
    }

    /**
     * Calls a one-parameter method; a boxed argument stands for its primitive type.
     */
    public static Object invokeWithArg(Object target, String name, Object arg) throws Exception {
        // A null arg throws NullPointerException here. Example: Integer 0 looks up name(int),
        // while a String looks up name(String).
        Class<?> type = arg.getClass();
        if (arg instanceof Integer) {
            type = int.class;
        } else if (arg instanceof Long) {
            type = long.class;
        } else if (arg instanceof Boolean) {
            type = boolean.class;
        }
        return invokeMethod(target, name, new Class<?>[]{type}, arg);
    }

    private static Object getDefaultTelephony() throws Exception {
        return invokeMethod(Class.forName("android.telephony.TelephonyManager"), "getDefault", null);
    }

    /**
     * The telephony manager bound to the subscription in that slot.
     */
    public static Object getTelephonyForSlot(int slot) throws Exception {
        // getSubId's long is narrowed to int, because the lookup is for
        // createForSubscriptionId(int).
        return invokeWithArg(getDefaultTelephony(), "createForSubscriptionId", (int) getSubId(slot));
    }

    public static boolean isMultiSimSupported() {
        try {
            // Any result other than Boolean.TRUE, null included, gives false.
            return Boolean.TRUE.equals(invokeMethod(getDefaultTelephony(), "isMultiSimEnabled", null));
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean isSimSlotUsable(int slot, Object telManager) {
        try {
            // The slot is boxed as Integer, so the lookup is getSimState(int).
            return Integer.valueOf(TelephonyManager.SIM_STATE_READY).equals(invokeWithArg(telManager, "getSimState", slot));
        } catch (Throwable th) {
            return false;
        }
    }

    public static boolean isSimSlotActive(int slot) {
        try {
            return isSimSlotUsable(slot, getDefaultTelephony());
        } catch (Throwable th) {
            return false;
        }
    }

    public static int toCpSimId(int slot) {
        return slot;
    }

    /**
     * The first subscription id of the slot, from SubscriptionManager.getSubId(int).
     */
    public static long getSubId(int slot) throws Exception {
        Object ids = invokeWithArg(Class.forName("android.telephony.SubscriptionManager"), "getSubId", slot);
        // Array.get reads an int[] or a long[] alike and boxes the element. A null or empty result
        // throws.
        return ((Number) Array.get(ids, 0)).longValue();
    }

    public static int getHtcSubId(int slot, android.content.Context context) {
        return slot;
    }
}
