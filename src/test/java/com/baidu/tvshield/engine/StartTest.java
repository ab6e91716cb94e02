/*
 * Checks first-run setup of the app data database under Robolectric. init copies the database out
 * of the plug-in package in the background. It then records the app data version and the
 * appdata_sdk format version, and stores two numbers in TrashPrefs. When the package is missing,
 * setupDb reports false and records nothing, so a later call with the real package still copies.
 */
package com.baidu.tvshield.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.baidu.tvshield.HostSupport;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.dbupdate.DbConfigs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Resetting is what lets the second test expect a format version of -1 and an app data
        // version of 0 before any setup has run.
        HostSupport.reset();
    }

    @Test
    public void initSetsUpAppDataFromThePluginPackage() throws Exception {
        assertTrue(HostSupport.init());
        // Setup finishes after init returns, so the test waits for version 1 before checking the
        // other records.
        HostSupport.waitFor(() -> TrashPrefs.getAppDataDbVersion(HostSupport.app()) == 1);
        assertEquals(3, TrashPrefs.getInitialNonZeroOddNumber(HostSupport.app()));
        assertEquals(5, TrashPrefs.getMultiplierNonZeroOddNumber(HostSupport.app()));
        assertEquals(1, DbConfigs.getDbFormatVersion(HostSupport.app(), "appdata_sdk", -1));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                HostSupport.app().getDatabasePath("appdata.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Querying each table proves that it exists, since rawQuery throws on a missing table;
        // each cursor is closed at once.
        for (String table : new String[]{"appscan", "appinfo", "appcache", "largedirs", "protectapps"}) {
            db.rawQuery("select * from " + table, null).close();
        }
        db.close();
    }

    @Test
    public void setupWithoutThePluginPackageRecordsNothingAndALaterSetupCopies() throws Exception {
        String path = System.getProperty("tvshield.plugin.path");
        // Points the plug-in path at a file that does not exist. The finally block restores the
        // path, so the next setupDb and the other tests see the real package.
        System.setProperty("tvshield.plugin.path", "/nonexistent/x37.apk");
        try {
            assertFalse(AppDataDbOpenHelper.setupDb(HostSupport.app()));
        } finally {
            System.setProperty("tvshield.plugin.path", path);
        }
        assertEquals(-1, DbConfigs.getDbFormatVersion(HostSupport.app(), "appdata_sdk", -1));
        assertEquals(0, TrashPrefs.getAppDataDbVersion(HostSupport.app()));
        assertTrue(AppDataDbOpenHelper.setupDb(HostSupport.app()));
        assertEquals(1, DbConfigs.getDbFormatVersion(HostSupport.app(), "appdata_sdk", -1));
        assertTrue(HostSupport.app().getDatabasePath("appdata.db").length() > 0);
    }
}
