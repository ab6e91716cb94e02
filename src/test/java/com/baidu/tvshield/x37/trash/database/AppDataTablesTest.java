/*
 * Works directly on appdata.db through AppDataDbOpenHelper and its table classes. Rows are
 * inserted with raw SQL, and lookups must come back empty when a rule is empty, or end when a
 * parent or row is missing. Two further tests check that setupDb returns false when the plug-in
 * package is missing, and that checkTables returns true for a database file without tables.
 */
package com.baidu.tvshield.x37.trash.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.tvshield.HostSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppDataTablesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        HostSupport.reset();
        app = HostSupport.app();
        // Opening and closing a helper creates appdata.db, so sql() can open it read-write.
        new AppDataDbOpenHelper(app).close();
    }

    private void sql(String statement, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("appdata.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }

    @Test
    public void lookupsEndAtEmptyRulesAndMissingRows() throws Exception {
        // Row 1 has an empty info_data and row 2 has none at all; both lookups must return
        // nothing.
        sql("INSERT INTO appinfo VALUES (?, ?, ?, ?, ?, ?)", 1, "+com.example.a+", "A", 0, 1, "");
        sql("INSERT INTO appinfo (_id, package, app_name, app_type, max_depth) VALUES (?, ?, ?, ?, ?)",
                2, "+com.example.b+", "B", 0, 1);
        // row 9, the parent of row 5, is missing
        sql("INSERT INTO appscan VALUES (?, ?, ?, ?, ?, ?, ?)", 5, "cache", "1", null, 2, 0, 9);
        AppDataDbOpenHelper helper = new AppDataDbOpenHelper(app);
        AppInfoTable infos = new AppInfoTable(helper, app);
        assertEquals(0, infos.getById(1).size());
        assertEquals(0, infos.findByPackageName("com.example.b").size());
        final AppScanTable scans = new AppScanTable(helper);
        final String[] paths = new String[2];
        // a walk that never ends fails here instead of holding up the run
        Thread walk = new Thread(() -> {
            paths[0] = scans.buildPath(5);
            paths[1] = scans.buildPath(7);
        });
        walk.setDaemon(true);
        walk.start();
        walk.join(10000);
        // The walk from row 5 ends at its missing parent 9, giving "/cache". Id 7 has no row, so
        // its path is empty.
        assertEquals("/cache", paths[0]);
        assertEquals("", paths[1]);
        helper.close();
    }

    @Test
    public void aCopyThatFailsIsNoSetup() throws Exception {
        SQLiteDatabase.deleteDatabase(app.getDatabasePath("appdata.db"));
        String plugin = System.getProperty("tvshield.plugin.path");
        System.setProperty("tvshield.plugin.path", new File("missing.apk").getAbsolutePath());
        // The host is reset after the property points at missing.apk and again after it is
        // restored, so no later test keeps the missing path.
        HostSupport.reset();
        try {
            assertFalse(AppDataDbOpenHelper.setupDb(app));
        } finally {
            System.setProperty("tvshield.plugin.path", plugin);
            HostSupport.reset();
        }
    }

    @Test
    public void aDatabaseThatLostItsTablesIsCopiedAgain() {
        File file = app.getDatabasePath("appdata.db");
        SQLiteDatabase.deleteDatabase(file);
        // The file exists but holds no tables, and checkTables must still return true for it.
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        AppDataDbOpenHelper helper = new AppDataDbOpenHelper(app);
        assertTrue(helper.checkTables());
        helper.close();
    }
}
