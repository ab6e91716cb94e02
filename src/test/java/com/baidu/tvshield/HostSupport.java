/*
 * Host-side scaffolding for the tests. reset clears static singletons and caches by reflection so
 * that each test builds fresh objects. init performs the host's startup and returns only after
 * appdata.db exists. wifi and waitFor set up the network and the timing. RecordingCallback
 * captures every plug-in callback so that tests can poll for and inspect them. reset has to run
 * before a test's init, because init goes through the EngineImpl singleton that reset clears.
 */
package com.baidu.tvshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.engine.EngineImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests: fresh singletons for each test (Robolectric keeps statics
 * between tests), init through the host-side proxy, and a Callback that records every call.
 */
public class HostSupport {
    /**
     * Each row names a class and one of its static fields, and PluginResources has two rows. A
     * class or field that does not exist makes reset throw ClassNotFoundException or
     * NoSuchFieldException.
     */
    private static final String[][] SINGLETONS = {
            {"com.baidu.tvshield.engine.PluginProxy", "sInstance"},
            {"com.baidu.tvshield.engine.EngineImpl", "sInstance"},
            {"com.baidu.tvshield.x37.EngineImpl", "sInstance"},
            {"com.baidu.tvshield.trash.TrashManager", "sInstance"},
            {"com.baidu.tvshield.trash.TrashScanManager", "instance"},
            {"com.baidu.tvshield.trash.ApkWhiteListDbHelper", "instance"},
            {"com.baidu.tvshield.trash.FileSizeCache", "instance"},
            {"com.baidu.tvshield.x37.trash.process.ProcessCleaner", "instance"},
            {"com.baidu.tvshield.x37.trash.process.ProcessManager", "instance"},
            {"com.baidu.tvshield.x37.trash.common.StatsReporter", "instance"},
            {"com.baidu.tvshield.x37.trash.dbupdate.DbUpdateManager", "instance"},
            {"com.baidu.tvshield.x37.trash.core.AlarmServiceManager", "instance"},
            {"com.baidu.tvshield.x37.trash.plugin.PluginResources", "cachedResources"},
            {"com.baidu.tvshield.x37.trash.plugin.PluginResources", "assetManager"},
    };

    public static void reset() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // The null receiver works because the fields are static; the next getInstance call
            // then builds a new object.
            f.set(null, null);
        }
        // whitelist gets a new empty set instead of null, so entries added by one test do not
        // carry over into the next.
        Field f = Class.forName("com.baidu.tvshield.x37.trash.process.ProcessManager").getDeclaredField("whitelist");
        f.setAccessible(true);
        f.set(null, new HashSet<String>());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * init through the host-side proxy, then the host service hands the plug-in's intent back.
     */
    public static boolean init() throws Exception {
        Application app = app();
        boolean result = EngineImpl.getInstance(app).init(1, false);
        // As in HostExample, the service that init started is built from its intent and run,
        // because Robolectric does not run it on its own.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TvshieldService.class, started).create().startCommand(0, 1);
        // Success is judged by the database file existing, and only then is init's result
        // returned.
        waitFor(() -> app.getDatabasePath("appdata.db").exists());
        return result;
    }

    /** puts the emulated device on Wi-Fi, where init checks for a database update */
    public static void wifi() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then throws AssertionError so that JUnit reports
        // the test as failed; an exception thrown by the condition itself passes straight through.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Records each call as its name followed by its arguments.
     */
    public static class RecordingCallback implements Callback {
        /**
         * Each entry is the call name followed by its arguments; for example onEnd(3, "x") is
         * stored as ["onEnd", 3, "x"].
         */
        public final List<List<Object>> calls = new ArrayList<>();

        /**
         * record, named and ended share this object's lock, so a thread polling through waitFor
         * reads a consistent list while callbacks add to it.
         */
        protected synchronized void record(String name, Object[] args) {
            List<Object> call = new ArrayList<>();
            call.add(name);
            call.addAll(Arrays.asList(args));
            calls.add(call);
        }

        /**
         * Matches on the first element of each entry and returns a new list in the order the calls
         * arrived.
         */
        public synchronized List<List<Object>> named(String name) {
            List<List<Object>> result = new ArrayList<>();
            for (List<Object> call : calls) {
                if (call.get(0).equals(name)) {
                    result.add(call);
                }
            }
            return result;
        }

        /**
         * A job counts as finished from its first onEnd onward.
         */
        public synchronized boolean ended() {
            return !named("onEnd").isEmpty();
        }

        public void onBegin(Object... args) {
            record("onBegin", args);
        }

        public void onProgress1(Object... args) {
            record("onProgress1", args);
        }

        public void onProgress2(Object... args) {
            record("onProgress2", args);
        }

        public void onEnd(Object... args) {
            record("onEnd", args);
        }
    }
}
