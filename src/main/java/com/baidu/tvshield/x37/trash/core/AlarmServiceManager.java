package com.baidu.tvshield.x37.trash.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.baidu.tvshield.trash.TransactionService;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.prefs.SharedPrefsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlarmServiceManager {
    private static final boolean DEBUG = EnvConfig.debug;
    /**
     * In-memory copy of the alarms stored in the "ye_alarm_c2" preferences, keyed by action with
     * trigger time in milliseconds. Every read and write locks on this map.
     */
    private static final HashMap<String, Long> pendingAlarms = new HashMap();// 保存创建的闹钟事件及其触发时间，毫秒为单位
    private static AlarmServiceManager instance = null;
    private Context appContext;

    private AlarmServiceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The first caller's context decides the application context kept. Contexts passed in later
     * calls are ignored.
     */
    public static AlarmServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmServiceManager.class) {
                if (instance == null) {
                    instance = new AlarmServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Restoring reads a database and preferences, so it runs on a thread of its own instead of
     * the caller's thread.
     */
    public void scheduleRestore() {
        new Thread(new Runnable() {
            public void run() {
                AlarmServiceManager.this.restoreAlarms();
            }
        }).start();
    }

    /**
     * Cancels the repeating alarm that restoreAlarms sets.
     */
    public void cancelTransactionAlarm() {
        try {
            Intent intent = TransactionService.getTargetIntent(this.appContext, "com.dianxinos.optimizer.action.ALARM_EVENT_MANAGER");
            PendingIntent pendingIntent = PendingIntent.getService(this.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        } catch (SecurityException e) {
            if (DEBUG) {
                Logger.logWarnWithException("AlarmServiceManager", "cancel alarm failed", e);
            }
        }
    }

    /**
     * Memory and preferences are both updated inside the lock so they stay in step. Saving an
     * action that already exists replaces its earlier trigger time.
     */
    public void setAlarm(@NonNull String action, long triggerTime) {
        synchronized (pendingAlarms) {
            pendingAlarms.put(action, triggerTime);
            SharedPrefsManager.getInstance().putLong(this.appContext, "ye_alarm_c2", action, triggerTime);
        }
    }

    public void removeAlarm(@NonNull String action) {
        synchronized (pendingAlarms) {
            pendingAlarms.remove(action);
            SharedPrefsManager.getInstance().remove(this.appContext, "ye_alarm_c2", action);
        }
    }

    /**
     * The map is copied under the lock so startService runs without holding it. Alarms due now or
     * earlier fire oldest first. They stay stored until removeAlarm is called, so each call fires
     * them again.
     */
    public void fireDueAlarms() {
        HashMap<String, Long> dueAlarms;
        synchronized (pendingAlarms) {
            dueAlarms = new HashMap<>(pendingAlarms);
        }
        ArrayList<Pair<String, Long>> expiredAlarms = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : dueAlarms.entrySet()) {
            long triggerTime = entry.getValue();
            if (triggerTime <= now) {
                expiredAlarms.add(new Pair<>(entry.getKey(), triggerTime));
            }
        }
        Collections.sort(expiredAlarms, new Comparator<Pair<String, Long>>() {
            public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
                return compareTriggerTime(o1, o2);
            }
            public int compareTriggerTime(Pair<String, Long> lhs, Pair<String, Long> rhs) {
                // Alarms are ordered by the whole second of their trigger time. Alarms within the
                // same second compare equal and keep their snapshot order, because the list sort is
                // stable.
                return Long.compare(lhs.second / 1000, rhs.second / 1000);
            }
        });
        Iterator<Pair<String, Long>> iterator = expiredAlarms.iterator();
        while (iterator.hasNext()) {
            Pair<String, Long> info = iterator.next();
            Intent intent = TransactionService.getTargetIntent(this.appContext, info.first);
            this.appContext.startService(intent);
        }
    }

    @SuppressLint({"NewApi"})
    private void restoreAlarms() {
        if (DEBUG) {
            Logger.logDebug("AlarmServiceManager", "restore all alarm events");
        }
        // This is a one-time move from the older database. Its rows go through setAlarm, then the
        // file is deleted and the old "ye_alarm_configs" preferences are cleared. If a
        // SQLiteException occurs, the file is kept and the move is tried again on the next
        // restore.
        File f = this.appContext.getDatabasePath("al_events.db");
        if (f.exists()) {
            try {
                AlarmEventDbHelper dbHelper = new AlarmEventDbHelper(this.appContext);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                dbHelper.readEvents(db);
                db.close();
                f.delete();
                this.appContext.getSharedPreferences("ye_alarm_configs", Context.MODE_PRIVATE).edit().clear().apply();
            } catch (SQLiteException e2) {
                if (DEBUG) {
                    Logger.logError("AlarmServiceManager", "unexpected DB error when reading: " + e2);
                }
            }
        }
        // Values go through String.valueOf so both Long and numeric string entries parse. In
        // release, an entry that fails to parse is skipped. In debug, the failure throws.
        for (Map.Entry<String, ?> entry : this.appContext.getSharedPreferences("ye_alarm_c2", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                String action = entry.getKey();
                long triggerTime = Long.parseLong(String.valueOf(entry.getValue()));
                synchronized (pendingAlarms) {
                    pendingAlarms.put(action, triggerTime);
                }
            } catch (Exception e3) {
                if (DEBUG) {
                    throw new RuntimeException("parser error ?");
                }
            }
        }
        try {
            Intent intent = TransactionService.getTargetIntent(this.appContext, "com.dianxinos.optimizer.action.ALARM_EVENT_MANAGER");
            PendingIntent pendingIntent = PendingIntent.getService(this.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
            // The alarm is cancelled before it is set, so repeated restores keep a single
            // repeating alarm. It first fires 5 s from now and then every 15 min. RTC does not
            // wake a sleeping device.
            alarm.cancel(pendingIntent);
            alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 5000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        } catch (SecurityException e) {
            if (DEBUG) {
                throw e;
            }
        }
    }

    private class AlarmEventDbHelper extends SQLiteOpenHelper {
        public AlarmEventDbHelper(Context context) {
            // Opening a file written at version 1 runs onUpgrade, which also reads the events.
            // Rows may then be saved twice, but setAlarm is keyed by action, so duplicates just
            // overwrite.
            super(context, "al_events.db", null, 2);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,action TEXT,trigger_time INTEGER);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo("AEDBOpenHelper", "Upgrading the DB, old: " + oldVersion + ", new: " + newVersion);
            // Only an upgrade to version 2 reads the events. On that path a read error is logged
            // in debug and otherwise ignored.
            switch (newVersion) {
                case 2:
                    try {
                        readEvents(db);
                        return;
                    } catch (SQLiteException e) {
                        if (AlarmServiceManager.DEBUG) {
                            Logger.logError("AEDBOpenHelper", "onUpgrade error: " + e);
                            return;
                        }
                        return;
                    }
                default:
                    return;
            }
        }

        /**
         * Each row goes through setAlarm, which puts it in memory and in preferences. A later row
         * with the same action wins. A null cursor reads nothing.
         */
        private void readEvents(@NonNull SQLiteDatabase db) throws SQLiteException {
            Cursor c = db.query("events", new String[]{"action", "trigger_time"}, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String action = c.getString(0);
                        long triggerTime = c.getLong(1);
                        AlarmServiceManager.this.setAlarm(action, triggerTime);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
    }
}
