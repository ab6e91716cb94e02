/*
 * Collects the phone's hardware identifiers (IMEI, device id and MEID for up to two SIM slots) and
 * returns them in fixed-position arrays. getDeviceId combines collectDeviceIds, which chooses a
 * strategy by API level and slot count, with collectMeids, which reads MEIDs only on API 26 and
 * later. Older releases rely on reflection: getReflectedSlotDeviceIds calls a getDeviceId(int)
 * found at runtime. scanDeviceIds tries every GetTelephonyManager accessor with every GetDeviceId
 * accessor and caches its two results in static fields. The public entry points check
 * READ_PHONE_STATE first and give empty strings, or a count of 1, when it is denied.
 */
package com.baidu.sofire.mobileid;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.sofire.mobileid.util.MethodHelper;
import com.baidu.sofire.mobileid.util.ReflectHelper;

import java.lang.reflect.Method;

public class MobileId {

    /**
     * Cached results of scanDeviceIds: the default manager's id and the first differing id found.
     * The scan runs only while both are empty, so once either is set, later calls return the
     * cached pair without scanning. They are shared static state with no synchronization.
     */
    private static String primaryDeviceId = null;
    private static String secondaryDeviceId = null;

    /**
     * Returns {imei1, imei2, deviceId1, deviceId2}. Values start as empty strings, so a denied
     * permission yields four empty values, but slot reads made later may store null.
     */
    private static String[] collectDeviceIds(Context context) {
        String imei1 = "";
        String imei2 = "";
        String deviceId1 = "";
        String deviceId2 = "";
        try {
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE",
                    Process.myPid(), Process.myUid());
            if (permission == PackageManager.PERMISSION_DENIED) {
                return new String[]{
                        imei1,
                        imei2,
                        deviceId1,
                        deviceId2
                };
            }
            // SDK_INT > 25 means API 26 or later, where getImei exists, so IMEIs and device ids
            // are read separately. API 23 to 25 read per-slot ids with getDeviceId(int) and copy
            // them into the IMEI positions. API 21 and 22 use getSimCount and the reflective slot
            // read, and anything older relies entirely on scanDeviceIds.
            if (Build.VERSION.SDK_INT > 25) {
                if (getPhoneCount(context) > 1) {
                    String slotImeis[] = getSlotImeis(context);
                    imei1 = slotImeis[0];
                    imei2 = slotImeis[1];
                    String slotDeviceIds[] = getSlotDeviceIds(context);
                    deviceId1 = slotDeviceIds[0];
                    deviceId2 = slotDeviceIds[1];
                } else {
                    imei1 = getPhoneImei(context);
                    deviceId1 = getPhoneDeviceId(context);
                }
            } else if (Build.VERSION.SDK_INT > 22) {
                if (getPhoneCount(context) > 1) {
                    String slotDeviceIds[] = getSlotDeviceIds(context);
                    imei1 = deviceId1 = slotDeviceIds[0];
                    imei2 = deviceId2 = slotDeviceIds[1];
                } else {
                    imei1 = deviceId1 = getPhoneDeviceId(context);
                }
            } else if (Build.VERSION.SDK_INT > 20) {
                // On API 21 and 22, getSimCount may already have run getReflectedSlotDeviceIds and
                // scanDeviceIds to count slots; for a count above 1 the reflected slot ids are
                // read again here.
                if (getSimCount(context) > 1) {
                    String[] reflectedSlotDeviceIds = getReflectedSlotDeviceIds(context);
                    imei1 = reflectedSlotDeviceIds[0];
                    imei2 = reflectedSlotDeviceIds[1];
                    deviceId1 = reflectedSlotDeviceIds[0];
                    deviceId2 = reflectedSlotDeviceIds[1];
                } else {
                    deviceId1 = getPhoneDeviceId(context);
                    imei1 = deviceId1;
                }
            } else {
                String[] scanDeviceIds = scanDeviceIds(context);
                imei1 = scanDeviceIds[0];
                imei2 = scanDeviceIds[1];
                deviceId1 = scanDeviceIds[0];
                deviceId2 = scanDeviceIds[1];
            }
            // Whichever branch ran, an empty first IMEI or first device id is filled from the
            // default getDeviceId(). For example, on API 24 a dual-slot read of {null, "B"} still
            // gets a first value from the default manager, while "B" stays in second place.
            if (TextUtils.isEmpty(imei1)) {
                imei1 = getPhoneDeviceId(context);
            }
            if (TextUtils.isEmpty(deviceId1)) {
                deviceId1 = getPhoneDeviceId(context);
            }
        } catch (Throwable th) {
            // A throwable part way through returns whatever values were assigned before it.
            ReflectHelper.handleThrowable(th);
        }
        return new String[]{
                imei1,
                imei2,
                deviceId1,
                deviceId2
        };
    }

    private static String[] collectMeids(Context context) {
        String meid1 = "";
        String meid2 = "";
        try {
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE",
                    Process.myPid(), Process.myUid());
            if (permission == PackageManager.PERMISSION_DENIED) {
                return new String[]{
                        meid1,
                        meid2
                };
            }
            // MEIDs are read only on API 26 and later, where getMeid exists; on earlier releases
            // both entries stay empty strings.
            if (Build.VERSION.SDK_INT > 25) {
                if (getPhoneCount(context) > 1) {
                    String meids[] = getSlotMeids(context);
                    meid1 = meids[0];
                    meid2 = meids[1];
                } else {
                    meid1 = getPhoneMeid(context);
                    meid2 = "";
                }
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return new String[]{meid1, meid2};
    }

    /**
     * Counts SIM slots, defaulting to 1 when permission is denied or a throwable is caught.
     */
    public static int getSimCount(Context context) {
        int count = 1;
        try {
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE",
                    Process.myPid(), Process.myUid());
            if (permission == PackageManager.PERMISSION_DENIED) {
                return count;
            }
            int phoneCount = getPhoneCount(context);
            if (phoneCount > 1) {
                count = phoneCount;
            } else {
                // When the platform count is not above 1, non-empty ids are counted instead.
                // Reflected ids {"A", null} give 1, which is under 2, so scanDeviceIds is tried: a
                // scan result {"A", "B"} gives 2, while {null, null} gives 0 and leaves the count
                // at 1.
                String[] reflectedSlotDeviceIds = getReflectedSlotDeviceIds(context);
                int length = countIds(reflectedSlotDeviceIds);
                if (length < 2) {
                    String[] scanDeviceIds = scanDeviceIds(context);
                    length = countIds(scanDeviceIds);
                }
                if (length > 0) {
                    count = length;
                }
            }
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
            count = 1;
        }
        return count;
    }

    /**
     * Counts entries that are neither null nor empty, using TextUtils.isEmpty.
     */
    private static int countIds(String[] ids) {
        int count = 0;
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tries every telephony manager accessor with every device id accessor to find
     * a second device id that differs from the default one. The result is cached.
     */
    private static String[] scanDeviceIds(Context context) {
        try {
            // Runs only while both cached ids are empty. If the default id was found but no second
            // one, later calls still skip the scan and return the cached primary with a null
            // secondary.
            if (TextUtils.isEmpty(primaryDeviceId) && TextUtils.isEmpty(secondaryDeviceId)) {
                primaryDeviceId = ((TelephonyManager) GetTelephonyManager.getDefaultTm(context)).getDeviceId();
                // getDeclaredMethods returns methods in no particular order, so which accessor
                // pairing supplies the second id is not fixed. Every declared method of both
                // classes is invoked, which is why each must keep its shared signature.
                Method[] declaredMethods = GetTelephonyManager.class.getDeclaredMethods();
                for (Method mtm : declaredMethods) {
                    Object telephonyManager = MethodHelper.invoke(mtm, null, context);
                    if (telephonyManager != null) {
                        Method[] getDeviceIdMethods = GetDeviceId.class.getDeclaredMethods();
                        for (Method com : getDeviceIdMethods) {
                            // Slot 1 is always the argument because only a second id is sought; a
                            // result equal to the default id is ignored.
                            Object deviceId = MethodHelper.invoke(com, null, 1, telephonyManager, context);
                            if (deviceId != null) {
                                String deviceId2 = (String) deviceId;
                                if (!TextUtils.isEmpty(deviceId2) && !deviceId2.equals(primaryDeviceId)) {
                                    secondaryDeviceId = deviceId2;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Any throwable escaping an invocation ends the whole scan, and the cached values so
            // far are returned.
            ReflectHelper.handleThrowable(th);
        }
        return new String[]{
                primaryDeviceId,
                secondaryDeviceId
        };
    }

    /**
     * Returns six entries in fixed order {imei1, imei2, deviceId1, deviceId2, meid1, meid2}.
     * Callers index into it, so the order must stay. If a collector throws past its own catch, all
     * six become null rather than the empty strings used for a denied permission.
     */
    public static String[] getDeviceId(Context context) {
        String imei1;
        String imei2;
        String deviceId1;
        String deviceId2;
        String meid1;
        String meid2;
        try {
            String[] DeviceIds = collectDeviceIds(context);
            String meids[] = collectMeids(context);
            imei1 = DeviceIds[0];
            imei2 = DeviceIds[1];
            deviceId1 = DeviceIds[2];
            deviceId2 = DeviceIds[3];
            meid1 = meids[0];
            meid2 = meids[1];
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
            meid1 = null;
            meid2 = null;
            imei1 = null;
            imei2 = null;
            deviceId1 = null;
            deviceId2 = null;
        }
        return new String[]{
                imei1,
                imei2,
                deviceId1,
                deviceId2,
                meid1,
                meid2
        };
    }

    /**
     * Returns the default manager's getDeviceId(), or an empty string when READ_PHONE_STATE is
     * denied or the read throws; the platform call itself may return null.
     */
    public static String getDefaultDeviceId(Context context) {
        String deviceId1 = "";
        try {
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE",
                    Process.myPid(), Process.myUid());
            if (permission != PackageManager.PERMISSION_DENIED) {
                deviceId1 = getPhoneDeviceId(context);
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return deviceId1;
    }

    @SuppressWarnings("all")
    private static String[] getReflectedSlotDeviceIds(Context context) {
        String deviceId1 = null;
        String deviceId2 = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) GetTelephonyManager.getDefaultTm(context);
            // Called from the API 21 and 22 branch and from getSimCount. TelephonyManager's public
            // getDeviceId(int) arrived in API 23, so the method is looked up on the runtime class.
            // If the lookup fails, both ids stay null; if only the second call fails, the first id
            // is kept.
            Method getDeviceIdMethod = MethodHelper.findMethod(telephonyManager.getClass(),
                    "getDeviceId", int.class);
            deviceId1 = (String) MethodHelper.invoke(getDeviceIdMethod, telephonyManager, 0);
            deviceId2 = (String) MethodHelper.invoke(getDeviceIdMethod, telephonyManager, 1);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return new String[]{
                deviceId1,
                deviceId2
        };
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @SuppressWarnings("all")
    private static String[] getSlotDeviceIds(Context context) {
        // Reached only from branches for API levels above 22, where getDeviceId(int) is public.
        // Exactly slots 0 and 1 are read, even when the phone reports more.
        String deviceId1 = null;
        String deviceId2 = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) GetTelephonyManager.getDefaultTm(context);
            deviceId1 = telephonyManager.getDeviceId(0);
            deviceId2 = telephonyManager.getDeviceId(1);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return new String[]{
                deviceId1,
                deviceId2
        };
    }

    private static String getPhoneDeviceId(Context context) {
        String deviceId = "";
        try {
            // Used as the fallback for every empty first id. The empty string remains only if the
            // call throws, since getDeviceId() can itself return null.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return deviceId;
    }

    private static String getPhoneImei(Context context) {
        String imei = "";
        try {
            // getImei() exists from API 26; this is called only from the SDK_INT > 25 branch.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return imei;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getPhoneCount(Context context) {
        int count;
        try {
            // API 23 and later report the number of phone slots. API 22 counts active
            // subscriptions instead, so a phone with one or no active SIM reports 1 or 0, and
            // older releases assume 1. A result of 0 is raised to 1.
            if (Build.VERSION.SDK_INT >= 23) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                count = tm.getPhoneCount();
            } else if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager sm = SubscriptionManager.from(context);
                count = sm.getActiveSubscriptionInfoCount();
            } else {
                count = 1;
            }
            if (count == 0) {
                count = 1;
            }
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
            count = 1;
        }
        return count;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static String[] getSlotImeis(Context context) {
        String imei1 = null;
        String imei2 = null;
        try {
            TelephonyManager dm = (TelephonyManager) GetTelephonyManager.getDefaultTm(context);
            // getImei(int) needs API 26, which the sole caller's SDK_INT > 25 check ensures; only
            // slots 0 and 1 are read.
            imei1 = dm.getImei(0);
            imei2 = dm.getImei(1);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
        }
        return new String[]{
                imei1,
                imei2
        };
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static String[] getSlotMeids(Context context) {
        String meid1 = null;
        String meid2 = null;
        try {
            TelephonyManager dm = (TelephonyManager) GetTelephonyManager.getDefaultTm(context);
            // Checks READ_PHONE_STATE again although collectMeids already did, leaving both values
            // null when it is denied; getMeid(int) needs API 26, which the caller ensures.
            int permission = context.checkPermission("android.permission.READ_PHONE_STATE",
                    Process.myPid(), Process.myUid());
            if (permission != PackageManager.PERMISSION_DENIED) {
                meid1 = dm.getMeid(0);
                meid2 = dm.getMeid(1);
            }
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return new String[]{
                meid1,
                meid2
        };
    }

    private static String getPhoneMeid(Context context) {
        String meid = "";
        try {
            // Single-slot counterpart that reads getMeid() from the default manager; the empty
            // string remains only if the call throws.
            meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
        } catch (Throwable e) {
            ReflectHelper.handleThrowable(e);
        }
        return meid;
    }


}
