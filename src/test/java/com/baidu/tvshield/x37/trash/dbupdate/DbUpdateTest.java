/*
 * Tests the database update path against a local UpdateServer that serves appdata_sdk.db from a
 * temporary folder. On Wi-Fi, init asks the check URL, downloads a newer version and installs it,
 * and later scans use its rules. Other tests cover the signature on the check request and the
 * skipping of a version that is not newer. They also check that an md5 mismatch or a missing table
 * leaves the installed file and version as they were, and that nothing is asked without Wi-Fi.
 * Each test rebuilds the served file with serve().
 */
package com.baidu.tvshield.x37.trash.dbupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.baidu.tvshield.HostSupport;
import com.baidu.tvshield.HostSupport.RecordingCallback;
import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.stub.UpdateServer;
import com.baidu.tvshield.x37.trash.common.ServerUrls;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.net.HexDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class DbUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpdateServer server;
    private File served;

    @Before
    public void setUp() throws Exception {
        HostSupport.reset();
        app = HostSupport.app();
        served = new File(folder.getRoot(), "appdata_sdk.db");
        // Port 0 is passed as it stands; the check URL is built from server.url(), so it matches
        // wherever the server listens.
        server = new UpdateServer(folder.getRoot(), 0);
        // The URL is a static field, so every test points it at its own server.
        ServerUrls.CHECK_DB_URL = server.url() + "/check";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** serves an appdata.db of the given version; with a rule, the folder "myapp" is the trash of an app */
    private void serve(int version, boolean rule, boolean allTables) throws Exception {
        // newFile reserves a unique name, and deleting the file lets SQLite create a fresh
        // database there.
        File db = folder.newFile();
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE appscan (_id INTEGER PRIMARY KEY, path_name TEXT, ref_id TEXT, sub_scan TEXT, layer INTEGER, path_type INTEGER, parent_id INTEGER)");
        sql.execSQL("CREATE TABLE appinfo (_id INTEGER PRIMARY KEY, package TEXT, app_name TEXT, app_type INTEGER, max_depth INTEGER, info_data TEXT)");
        sql.execSQL("CREATE TABLE appcache (_id INTEGER PRIMARY KEY, message TEXT)");
        sql.execSQL("CREATE TABLE largedirs (dir_path TEXT, dir_name TEXT, dir_desc TEXT)");
        // Leaving out protectapps produces a file that must fail the table check.
        if (allTables) {
            sql.execSQL("CREATE TABLE protectapps (package TEXT)");
        }
        if (rule) {
            // The rule is one appscan row named myapp under parent -1, plus an appinfo row for
            // com.example.myapp whose info_data is passed as it stands.
            sql.execSQL("INSERT INTO appscan VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{1, "myapp", "1", null, 1, 0, -1});
            sql.execSQL("INSERT INTO appinfo VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{1, "+com.example.myapp+", "MyApp", 0, 1, "1\t1\t0\t0\t0\t2\t0\t2\t0"});
        }
        // This version becomes TrashPrefs' app data version once the file is installed.
        sql.setVersion(version);
        sql.close();
        // Two bytes are put before the database. After an install the tests expect 7 and 9 back
        // from TrashPrefs' two odd-number getters.
        byte[] body = Files.readAllBytes(db.toPath());
        byte[] data = new byte[body.length + 2];
        data[0] = 7;
        data[1] = 9;
        System.arraycopy(body, 0, data, 2, body.length);
        Files.write(served.toPath(), data);
    }

    private byte[] installed() throws IOException {
        return Files.readAllBytes(app.getDatabasePath("appdata.db").toPath());
    }

    @Test
    public void initOnWifiInstallsANewerDatabaseAndTheScanUsesIt() throws Exception {
        serve(2, true, true);
        HostSupport.wifi();
        HostSupport.init();
        // Version 2 replacing the packaged version 1 shows that the download was installed.
        HostSupport.waitFor(() -> TrashPrefs.getAppDataDbVersion(app) == 2);
        assertEquals(7, TrashPrefs.getInitialNonZeroOddNumber(app));
        assertEquals(9, TrashPrefs.getMultiplierNonZeroOddNumber(app));

        // A 500-byte file under myapp/cache must make the scan report the folder myapp itself, as
        // type 64 with the rule's package and a size of 500.
        File appFolder = new File(Environment.getExternalStorageDirectory(), "myapp");
        new File(appFolder, "cache").mkdirs();
        Files.write(new File(appFolder, "cache/data.bin").toPath(), new byte[500]);
        RecordingCallback cb = new RecordingCallback();
        EngineImpl.getInstance(app).startTrashScan("c1", new int[]{0xFF}, cb);
        HostSupport.waitFor(cb::ended);
        boolean found = false;
        for (List<Object> call : cb.named("onProgress1")) {
            JSONObject item = (JSONObject) call.get(1);
            if (item.getString("filepath").equals(appFolder.getPath())) {
                assertEquals(64, item.getInt("trashtype"));
                assertEquals("com.example.myapp", item.getString("packagename"));
                assertEquals(500, item.getLong("size"));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void checkRequestIsSignedWithTheHostsKeys() throws Exception {
        serve(1, false, true);
        HostSupport.wifi();
        EngineImpl.getInstance(app).setSecurityVerifyInfo("host-key", "host-secret");
        HostSupport.init();
        HostSupport.waitFor(() -> !server.queries.isEmpty());
        TreeMap<String, String> params = new TreeMap<>();
        String sign = null;
        // Splits the recorded query into decoded parameters, keeping s apart as the signature.
        for (String pair : server.queries.get(0).split("&")) {
            String[] kv = pair.split("=", 2);
            String value = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("s")) {
                sign = value;
            } else {
                params.put(kv[0], value);
            }
        }
        assertEquals("host-key", params.get("appkey"));
        // Rebuilds the signature: parameters sorted by name through the TreeMap, each written as
        // name plus value with "-" for an empty value, then the secret, then the MD5 hex. With
        // appkey alone, the hashed string would be "appkeyhost-keyhost-secret".
        StringBuilder signed = new StringBuilder();
        for (String name : params.keySet()) {
            signed.append(name).append(params.get(name).isEmpty() ? "-" : params.get(name));
        }
        assertEquals(HexDigest.md5Utf8(signed.append("host-secret").toString()), sign);
    }

    @Test
    public void aVersionThatIsNotNewerIsNotDownloaded() throws Exception {
        serve(1, true, true);
        HostSupport.wifi();
        HostSupport.init();
        // A non-zero check time is taken as the check having run.
        HostSupport.waitFor(() -> DbConfigs.getDbCheckTime(app, "appdata_sdk", 0) != 0);
        // Exactly one query is recorded and the version stays 1.
        assertEquals(1, server.queries.size());
        assertEquals(1, TrashPrefs.getAppDataDbVersion(app));
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchIsNotInstalled() throws Exception {
        serve(2, true, true);
        HostSupport.wifi();
        HostSupport.init();
        HostSupport.waitFor(() -> TrashPrefs.getAppDataDbVersion(app) == 2);
        byte[] before = installed();
        // initDbInfos(true) reads the check for version 3. The file is then rebuilt without the
        // rule, so its bytes differ from what the check described.
        DbUpdateManager manager = DbUpdateManager.getInstance(app);
        serve(3, true, true);
        manager.initDbInfos(true);
        serve(3, false, true);
        // updateDb must throw an IOException starting with "md5 not matched", and the installed
        // bytes and version must stay unchanged.
        try {
            manager.updateDb("appdata_sdk");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("md5 not matched"));
        }
        assertEquals(2, TrashPrefs.getAppDataDbVersion(app));
        assertTrue(java.util.Arrays.equals(before, installed()));
    }

    @Test
    public void aFileThatFailsTheTableCheckLeavesTheOldDatabase() throws Exception {
        serve(1, false, true);
        HostSupport.wifi();
        HostSupport.init();
        HostSupport.waitFor(() -> DbConfigs.getDbCheckTime(app, "appdata_sdk", 0) != 0);
        byte[] before = installed();
        // A version 2 file without protectapps: updateDb must return false, version 1 and the old
        // bytes must remain, and no .back file may be left.
        serve(2, true, false);
        DbUpdateManager manager = DbUpdateManager.getInstance(app);
        manager.initDbInfos(true);
        assertFalse(manager.updateDb("appdata_sdk"));
        assertEquals(1, TrashPrefs.getAppDataDbVersion(app));
        assertTrue(java.util.Arrays.equals(before, installed()));
        assertFalse(new File(app.getDatabasePath("appdata.db") + ".back").exists());
    }

    @Test
    public void withoutWifiNothingIsAsked() throws Exception {
        serve(2, true, true);
        // Without a wifi() call, init still installs the packaged version 1.
        HostSupport.init();
        HostSupport.waitFor(() -> TrashPrefs.getAppDataDbVersion(app) == 1);
        // A short wait lets any late request be recorded before the check.
        Thread.sleep(300);
        assertTrue(server.queries.isEmpty());
    }
}
