/*
 * Provides alternative ways to read a device id for one SIM slot from a telephony manager object,
 * each calling a differently named or differently argued method through ReflectHelper. Every
 * public method has the same (int, Object, Context) shape because MobileId.scanDeviceIds lists
 * this class's declared methods and invokes each one with slot 1, a manager object and the
 * context. A throwable from the reflective call goes to ReflectHelper.handleThrowable, and the
 * method then returns null. This lets one unsupported variant fail without stopping the others
 * from being tried.
 */
package com.baidu.sofire.mobileid;

import android.content.Context;

import com.baidu.sofire.mobileid.util.ReflectHelper;

/**
 * Vendor-specific ways of reading a device id from a telephony manager object.
 * All methods share one signature so they can be tried in turn by reflection.
 */

public class GetDeviceId {


    /**
     * Passes the slot index as the int argument of a getDeviceIdGemini method on the manager.
     */
    public static String getDeviceId1(int simId, Object telManager, Context context) {
        String deviceId1 = null;
        try {
            deviceId1 = (String) ReflectHelper.invokeMethod(telManager, "getDeviceIdGemini",
                    new Class<?>[]{int.class}, simId);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId1;
    }

    /**
     * Ignores simId and calls the no-argument getDeviceId, so it gives the same id for every slot
     * of one manager; scanDeviceIds discards such a result when it equals the default id.
     */
    public static String getDeviceId(int simId, Object telManager, Context context) {
        String deviceId1 = null;
        try {
            deviceId1 = (String) ReflectHelper.invokeMethod(telManager, "getDeviceId", null, (Object[]) null);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId1;
    }

    public static String getDeviceIdQc(int simId, Object telManager, Context context) {
        String deviceId = null;
        try {
            // The cast to String is inside the try, so a result that is not a String is also
            // handled as a failure and null is returned.
            deviceId = (String) ReflectHelper.invokeWithArg(telManager, "getDeviceId", simId);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId;
    }

    public static String getDeviceId5(int simId, Object telManager, Context context) {
        String deviceId1 = null;
        try {
            // The id is read from the object ReflectHelper.getTelephonyForSlot returns for simId,
            // not from telManager, which this variant leaves unused.
            Object subId = ReflectHelper.getTelephonyForSlot(simId);
            deviceId1 = (String) ReflectHelper.invokeMethod(subId, "getDeviceId", null, (Object[]) null);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId1;
    }


    public static String getDeviceId4(int simId, Object telManager, Context context) {
        try {
            // Uses simId directly when ReflectHelper.isMultiSimSupported() is true; otherwise it
            // asks index 0, and only if ReflectHelper.isSimSlotUsable accepts the slot. When
            // neither holds it returns null.
            if (ReflectHelper.isMultiSimSupported()) {
                return (String) ReflectHelper.invokeWithArg(telManager, "getDeviceId", simId);
            } else if (ReflectHelper.isSimSlotUsable(simId, telManager)) {
                return (String) ReflectHelper.invokeWithArg(telManager, "getDeviceId", 0);
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return null;
    }

    public static String getDeviceIdDs(int simId, Object telManager, Context context) {
        String deviceId = null;
        try {
            deviceId = (String) ReflectHelper.invokeMethod(telManager, "getDeviceIdDs",
                    new Class<?>[]{int.class}, simId);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId;
    }


    public static String getCPDeviceId(int simId, Object telManager, Context context) {
        String deviceId1 = null;
        try {
            // The slot index is converted by ReflectHelper.toCpSimId before it is passed to
            // getDualDeviceId.
            int cpSimId = ReflectHelper.toCpSimId(simId);
            deviceId1 = (String) ReflectHelper.invokeMethod(telManager, "getDualDeviceId",
                    new Class<?>[]{int.class}, cpSimId);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId1;
    }


    public static String getDeviceIdM(int simId, Object telManager, Context context) {
        String deviceId = null;
        try {
            // The slot is mapped to a long by ReflectHelper.getSubId, and that long, not simId, is
            // the argument invokeWithArg passes to getDeviceId.
            long subId = ReflectHelper.getSubId(simId);
            Object deviceId1 = ReflectHelper.invokeWithArg(telManager, "getDeviceId", subId);
            if (deviceId1 == null) {
                deviceId = null;
            } else {
                deviceId = (String) deviceId1;
            }
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId;
    }

    public static String getDeviceIdHTC(int simSlot, Object telManager, Context mContext) {
        String deviceId = null;
        try {
            // The slot is mapped with ReflectHelper.getHtcSubId, the one mapping here that uses
            // the context, and the result becomes the int argument of getDeviceIdExt.
            int subId = ReflectHelper.getHtcSubId(simSlot, mContext);
            deviceId = (String) ReflectHelper.invokeMethod(telManager, "getDeviceIdExt",
                    new Class<?>[]{int.class}, subId);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId;
    }


}
