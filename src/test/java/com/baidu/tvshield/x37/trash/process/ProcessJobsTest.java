/*
 * Robolectric tests for the running-process scan and kill jobs. The run helper installs fake
 * packages and their running processes into the shadow package manager and activity manager. Each
 * test then drives EngineImpl or ProcessManager and checks one of two things: the calls logged by
 * RecordingCallback, each a list that starts with the callback's name, or the set of packages
 * offered for closing. The cases cover the app's own package, system uids and packages,
 * protected-app rows, whitelist patterns and stored protect types.
 */
package com.baidu.tvshield.x37.trash.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.baidu.tvshield.HostSupport;
import com.baidu.tvshield.HostSupport.RecordingCallback;
import com.baidu.tvshield.engine.EngineImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProcessJobsTest {
    private Application app;
    /**
     * Grows with each run call within a test, because setProcesses replaces the whole process list
     * and must be handed every earlier process too.
     */
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        HostSupport.reset();
        HostSupport.init();
        app = HostSupport.app();
    }

    /** an installed app with one running process */
    private void run(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The pid is 1000 plus the number of earlier processes, so the first process gets 1000 and
        // the second 1001, and no two share one.
        ActivityManager.RunningAppProcessInfo proc =
                new ActivityManager.RunningAppProcessInfo(pkg, 1000 + processes.size(), new String[]{pkg});
        proc.uid = uid;
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        processes.add(proc);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * Collects the package names of the scan result into a set, so the assertions ignore order and
     * duplicates.
     */
    private Set<String> suggestedForClosing() {
        Set<String> result = new HashSet<>();
        for (ProcessInfo info : ProcessManager.getInstance(app).scanRunningProcesses(app, false, false, false, true, null)) {
            result.add(info.packageName);
        }
        return result;
    }

    @Test
    public void scanReportsEachRunningAppWithItsLabel() throws Exception {
        run("com.example.one", "One", 10001);
        run("com.example.two", "Two", 10002);
        // The test's own package also runs, yet only two progress calls are expected, so the scan
        // must leave the app itself out.
        run(app.getPackageName(), "Self", 10003);
        RecordingCallback cb = new RecordingCallback();
        EngineImpl.getInstance(app).scanRunningProcesses(cb);
        assertEquals(4, cb.calls.size());
        assertEquals("onBegin", cb.calls.get(0).get(0));
        // With two reported apps, progress is 50 after the first and 100 after the second.
        assertEquals(Arrays.<Object>asList("onProgress1", 50, "com.example.one", "One"), cb.calls.get(1).subList(0, 4));
        assertEquals(Arrays.<Object>asList("onProgress1", 100, "com.example.two", "Two"), cb.calls.get(2).subList(0, 4));
        assertEquals("onEnd", cb.calls.get(3).get(0));
    }

    @Test
    public void killStopsEachGivenPackage() throws Exception {
        run("com.example.one", "One", 10001);
        run("com.example.two", "Two", 10002);
        RecordingCallback cb = new RecordingCallback();
        EngineImpl.getInstance(app).killProcesses(Arrays.asList("com.example.one", "com.example.two"), cb);
        assertEquals(Arrays.asList(Collections.singletonList("onBegin"), Arrays.asList("onProgress1", "com.example.one"),
                Arrays.asList("onProgress1", "com.example.two"), Collections.singletonList("onEnd")), cb.calls);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow keeps only the last package passed to killBackgroundProcesses, so seeing the
        // second package shows the kill reached the end of the list.
        assertEquals("com.example.two", shadowOf(am).getBackgroundPackage());

        RecordingCallback none = new RecordingCallback();
        // An empty list still gives onBegin and onEnd, with no progress calls between them.
        EngineImpl.getInstance(app).killProcesses(Collections.<String>emptyList(), none);
        assertEquals(Arrays.asList(Collections.singletonList("onBegin"), Collections.singletonList("onEnd")), none.calls);
    }

    @Test
    public void systemUidsAndPackagesAreNoCandidates() throws Exception {
        run("com.example.app", "App", 10001);
        // Uid 1000 is the Android system uid, so this app is expected to be dropped although its
        // package name is ordinary.
        run("com.example.lowuid", "Low", 1000);
        run("com.android.providers.media", "Media", 10002);
        run("android", "Android", 10003);
        assertEquals(Collections.singleton("com.example.app"), suggestedForClosing());
    }

    @Test
    public void protectedAppsAndWhitelistPatternsAreKept() throws Exception {
        // Flags 0 opens read-write without creating, so appdata.db and its protectapps table must
        // already exist here.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("appdata.db").getPath(), null, 0);
        ContentValues row = new ContentValues();
        row.put("package", "com.example.kept");
        db.insert("protectapps", null, row);
        db.close();
        run("com.example.kept", "Kept", 10001);
        run("com.dianxinos.tool", "Tool", 10002);
        // The test expects the whitelist to keep com.dianxinos.tool but not com.dianxinosx, so a
        // bare text prefix does not match.
        run("com.dianxinosx", "NotMatched", 10003);
        run("com.example.free", "Free", 10004);
        assertEquals(new HashSet<>(Arrays.asList("com.dianxinosx", "com.example.free")), suggestedForClosing());
    }

    @Test
    public void storedProtectTypesApplyWhenTheyChange() throws Exception {
        run("com.example.a", "A", 10001);
        run("com.example.b", "B", 10002);
        // Both apps are candidates before the row is stored, which shows that the later exclusion
        // comes from the change and its broadcast.
        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.b")), suggestedForClosing());
        SQLiteDatabase db = new AppControlDbHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("p_name", "com.example.a");
        row.put("p_type", 1);
        db.insert("apprunning", null, row);
        db.close();
        app.sendBroadcast(new Intent("action.acc.protected.type.changed"));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // second scan; without this, com.example.a would still be offered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("com.example.b"), suggestedForClosing());
    }
}
