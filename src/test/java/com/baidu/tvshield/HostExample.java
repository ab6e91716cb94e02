/*
 * Drives the engine end to end the way a host app would and prints what happens. It optionally
 * starts a local update server, runs init and the service that init starts, and waits for
 * appdata.db, printing its version and tables. It then runs start and stop, a trash scan stopped
 * early, a full scan and a clean, and waits for the end-of-clean report. Last come a process scan
 * and kill over two fake apps, followed by the MobileId values. Each asynchronous call gets its
 * own PrintingCallback, and waitFor on what that callback recorded keeps the steps in order.
 */
package com.baidu.tvshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.baidu.sofire.mobileid.MobileId;
import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.stub.UpdateServer;
import com.baidu.tvshield.x37.trash.common.ServerUrls;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The host's part, run as the README says: mvn -B -q test -Dtest=HostExample [-Dexample.files=DIR]
 * [-Dexample.update=DIR] [-Dexample.slots=2]. It prints every call the plug-in makes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Package names installed as fake running apps for the process scan and kill at the end.
     */
    private static final String[] APPS = {"com.example.one", "com.example.two"};

    /**
     * Prints each callback with the job name in front, then still records it so that waitFor
     * conditions can query the calls.
     */
    private static class PrintingCallback extends HostSupport.RecordingCallback {
        private final String job;

        PrintingCallback(String job) {
            this.job = job;
        }

        @Override
        protected synchronized void record(String name, Object[] args) {
            System.out.println(job + " " + name + Arrays.toString(args));
            super.record(name, args);
        }
    }

    @Test
    public void runAsHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String update = System.getProperty("example.update");
        if (update != null) {
            UpdateServer server = new UpdateServer(new File(update), 0);
            // Points the database update check at the local server; wifi() is needed because init
            // checks for updates only on Wi-Fi.
            ServerUrls.CHECK_DB_URL = server.url() + "/check";
            HostSupport.wifi();
        }

        EngineImpl engine = EngineImpl.getInstance(app);
        engine.setSecurityVerifyInfo(System.getProperty("example.key", ""), System.getProperty("example.secret", ""));
        System.out.println("init returned " + engine.init(1, false));
        // Robolectric records the service that init starts without running it, so the example
        // builds that service from the same intent and runs it.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TvshieldService.class, started).create().startCommand(0, 1);
        // The stored version becomes positive once appdata.db has been put in place.
        HostSupport.waitFor(() -> TrashPrefs.getAppDataDbVersion(app) > 0);
        if (update != null) {
            // With an update server, the update check gets two more seconds before the version is
            // printed.
            Thread.sleep(2000);
        }
        System.out.println("appdata.db version " + TrashPrefs.getAppDataDbVersion(app));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("appdata.db").getPath(), null, 0);
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (tables.moveToNext()) {
            System.out.println("appdata.db table " + tables.getString(0));
        }
        tables.close();
        db.close();
        engine.setBusy(false);
        engine.setRunStatus(1);
        System.out.println("start returned " + engine.start(1) + ", stop returned " + engine.stop());

        String files = System.getProperty("example.files");
        if (files != null) {
            Path from = new File(files).toPath();
            // Copies the given folder tree into emulated external storage so the scans have files
            // to find; Files.walk lists a folder before its contents, so target folders exist
            // before their files are copied.
            Path to = Environment.getExternalStorageDirectory().toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // The same type list is used for both scans below.
        int[] types = {0xFF, 0x700, 0x800, 0x1000, 0x2000};
        PrintingCallback stopped = new PrintingCallback("stopTrashScan");
        engine.startTrashScan("example-stop", types, stopped);
        // Waits for a first onProgress1, or an early end, so that the stop reaches a scan that is
        // running, then waits for onEnd so the next scan starts only after this one has finished.
        HostSupport.waitFor(() -> stopped.ended() || !stopped.named("onProgress1").isEmpty());
        engine.stopTrashScan("example-stop");
        HostSupport.waitFor(stopped::ended);
        PrintingCallback scan = new PrintingCallback("startTrashScan");
        engine.startTrashScan("example", types, scan);
        HostSupport.waitFor(scan::ended);
        PrintingCallback clean = new PrintingCallback("cleanTrash");
        engine.cleanTrash("example", clean);
        HostSupport.waitFor(clean::ended);
        engine.cancelCleaning("example");
        // The engine's reports are read from the log tag "Report"; all of them are printed only
        // once the one containing endtrashclean has appeared.
        HostSupport.waitFor(() -> ShadowLog.getLogsForTag("Report").stream().anyMatch(r -> r.msg.contains("endtrashclean")));
        for (ShadowLog.LogItem report : ShadowLog.getLogsForTag("Report")) {
            System.out.println("host report " + report.msg);
        }

        ActivityManager.RunningAppProcessInfo[] processes = new ActivityManager.RunningAppProcessInfo[APPS.length];
        for (int i = 0; i < APPS.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = APPS[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = APPS[i];
            info.applicationInfo.nonLocalizedLabel = "App " + (i + 1);
            shadowOf(app.getPackageManager()).installPackage(info);
            // Each app gets a distinct pid and uid; for example the second app gets pid 2001 and
            // uid 10002.
            processes[i] = new ActivityManager.RunningAppProcessInfo(APPS[i], 2000 + i, new String[]{APPS[i]});
            processes[i].uid = 10001 + i;
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(processes));
        engine.scanRunningProcesses(new PrintingCallback("scanRunningProcesses"));
        engine.killProcesses(Arrays.asList(APPS), new PrintingCallback("killProcesses"));
        // The shadow ActivityManager keeps the last package passed to killBackgroundProcesses,
        // which shows whether killProcesses reached the system.
        System.out.println("last background package killed: " + shadowOf(am).getBackgroundPackage());
        engine.unload();

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Defaults to one slot. The slot-less setters below supply the default values, and the
        // loop fills each slot.
        int slots = Integer.getInteger("example.slots", 1);
        phone.setPhoneCount(slots);
        phone.setImei("imei-0");
        phone.setDeviceId("device-0");
        phone.setMeid("meid-0");
        for (int i = 0; i < slots; i++) {
            phone.setImei(i, "imei-" + i);
            phone.setDeviceId(i, "device-" + i);
            phone.setMeid(i, "meid-" + i);
        }
        System.out.println("MobileId.getDeviceId " + Arrays.toString(MobileId.getDeviceId(app)));
        System.out.println("MobileId.getDefaultDeviceId " + MobileId.getDefaultDeviceId(app));
        System.out.println("MobileId.getSimCount " + MobileId.getSimCount(app));
    }
}
