/*
 * Robolectric tests of MobileId against a shadow TelephonyManager whose values are set per slot.
 * getDeviceId is expected to return six entries: the IMEIs of slots 0 and 1, then their device
 * ids, then their MEIDs. A value that is missing shows up as an empty string, never as null. The
 * tests also cover the default device id and how the SIM count follows the phone count and the
 * permission.
 */
package com.baidu.sofire.mobileid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MobileIdTest {
    private Application app;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Every test starts with READ_PHONE_STATE granted; the last test takes it away again.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    @Test
    public void readsTheIdsOfBothSlots() {
        phone.setPhoneCount(2);
        phone.setImei(0, "imei-0");
        phone.setImei(1, "imei-1");
        phone.setDeviceId(0, "device-0");
        phone.setDeviceId(1, "device-1");
        phone.setMeid(0, "meid-0");
        phone.setMeid(1, "meid-1");
        // The setter with no slot fills the default id, which is what getDefaultDeviceId is
        // expected to return.
        phone.setDeviceId("device-0");
        assertArrayEquals(new String[]{"imei-0", "imei-1", "device-0", "device-1", "meid-0", "meid-1"},
                MobileId.getDeviceId(app));
        assertEquals("device-0", MobileId.getDefaultDeviceId(app));
        assertEquals(2, MobileId.getSimCount(app));
    }

    @Test
    public void oneSlotGivesOneSetOfIdsAndACountOfOne() {
        phone.setPhoneCount(1);
        phone.setImei("imei-0");
        phone.setDeviceId("device-0");
        phone.setMeid("meid-0");
        // With one slot, the slot-1 positions in the array are empty strings, and the slot-less
        // setters supply the slot-0 values.
        assertArrayEquals(new String[]{"imei-0", "", "device-0", "", "meid-0", ""}, MobileId.getDeviceId(app));
        assertEquals(1, MobileId.getSimCount(app));
    }

    @Test
    public void withoutThePermissionTheIdsAreEmpty() {
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        phone.setPhoneCount(2);
        phone.setDeviceId("device-0");
        // Without the permission every entry is empty and the count falls back to 1, even though
        // the shadow reports two slots.
        assertArrayEquals(new String[]{"", "", "", "", "", ""}, MobileId.getDeviceId(app));
        assertEquals("", MobileId.getDefaultDeviceId(app));
        assertEquals(1, MobileId.getSimCount(app));
    }
}
