/*
 * Starts the plugin's background work by sending an explicit intent to the host app's
 * TvshieldService. The intent names this class, its handleIntent method and an inner action. When
 * handleIntent gets APP_START, onAppStart runs a worker thread that cancels the transaction alarm,
 * updates app data, then tries a database update. scheduleAlarmEvent and handleEngineAlarmEvents
 * cover alarm-driven updates keyed by action strings and share DEFAULT_DB_UPDATE_INTERVAL.
 */
package com.baidu.tvshield.trash;

import android.content.Context;
import android.content.Intent;

import com.baidu.tvshield.x37.trash.core.AlarmServiceManager;
import com.baidu.tvshield.x37.trash.dbupdate.DbConfigs;
import com.baidu.tvshield.x37.trash.dbupdate.DbUpdateManager;
import com.baidu.tvshield.x37.trash.net.AppContextHolder;
import com.baidu.tvshield.x37.trash.net.AppDataUpdater;
import com.baidu.tvshield.x37.trash.net.NetworkUtils;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

/**
 * Handles intents that the host service routes to this plugin.
 */
public class TransactionService {
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000. The long suffix on the last
     * factor makes the product a long.
     */
    public static final long DEFAULT_DB_UPDATE_INTERVAL = 7 * 24 * 3600 * 1000l;

    private static final String TAG = "TransactionService";
    private static final boolean DEBUG = EnvConfig.debug;

    /**
     * The context goes into AppContextHolder before the service starts, because other code such as
     * TrashScanCache.cacheScanResult reads it from there.
     */
    public static void init(Context aContext) {
        AppContextHolder.init(aContext);
        aContext.startService(getTargetIntent(aContext, "com.dianxinos.optimizer.engine.action.APP_START"));
        if (DEBUG) {
            Logger.logInfo(TAG, "init");
        }
    }

    /**
     * Package and class name point at TvshieldService inside the calling app, so delivery stays in
     * this package. The real action travels in the inner_action extra, not as the intent's own
     * action.
     */
    public static Intent getTargetIntent(Context aContext, String action) {
        Intent intent = new Intent("com.baidu.action.Tvshield.VIEW");
        String pkgName = aContext.getPackageName();
        intent.setPackage(pkgName);
        intent.addCategory("com.baidu.category.tvshield");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setClassName(aContext, "com.baidu.tvshield.TvshieldService");
        intent.putExtra("from_plugin_package", "com.baidu.tvshield.x37");
        intent.putExtra("target_class", TransactionService.class.getCanonicalName());
        intent.putExtra("target_method", "handleIntent");
        intent.putExtra("inner_action", action);
        return intent;
    }

    /**
     * Dispatches on the inner_action extra, not on intent.getAction(). A null intent, a missing
     * extra or any action other than APP_START is ignored.
     */
    public void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getStringExtra("inner_action");
        if (action == null) {
            return;
        }

        if (DEBUG) {
            Logger.logInfo(TAG, "Received: " + action);
        }
        if ("com.dianxinos.optimizer.engine.action.APP_START".equals(action)) {
            // The worker thread created in onAppStart inherits priority 2 from this thread.
            // Afterwards the current thread is set to a fixed 4, not back to whatever it had
            // before.
            Thread.currentThread().setPriority(2);
            onAppStart(context);
            Thread.currentThread().setPriority(4);
        }
    }

    /**
     * The worker runs these steps in order and returns right away, so handleIntent never blocks on
     * the update work.
     */
    private static void onAppStart(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                AlarmServiceManager.getInstance(context).cancelTransactionAlarm();
                // Update app data
                AppDataUpdater.update(context);
                // Rubbish
                triggerAutoDbUpdate(context, "appdata_sdk", "com.dianxinos.optimizer.action.ALARM_EVENT_APP_TRASH_DATA_UPDATE", DEFAULT_DB_UPDATE_INTERVAL);
            }
        }).start();
    }

    /**
     * Decides only on the network type: just type 1 leads to tryAutoUpdate(dbName, true).
     * actionName and interval are not read here.
     */
    public static void triggerAutoDbUpdate(Context ctx, String dbName, String actionName, long interval) {
        int networkType = NetworkUtils.getNetworkType(ctx);
        if (networkType == 1) {
            DbUpdateManager.getInstance(ctx).tryAutoUpdate(dbName, true);
        }
    }

    /**
     * Sets an alarm one interval from now when the database was never checked (stored time 0) or a
     * full interval has passed. Example: lastCheck 1,000 and a 604,800,000 interval need now ≥
     * 604,801,000.
     */
    private static void scheduleAlarmEvent(Context ctx, String dbName, String actionName, long interval) {
        long lastCheck = DbConfigs.getDbCheckTime(ctx, dbName, 0L);
        long now = System.currentTimeMillis();
        if (lastCheck == 0 || now >= lastCheck + interval) {
            // Schedule alarm
            long alarm = System.currentTimeMillis() + interval;
            AlarmServiceManager.getInstance(ctx).setAlarm(actionName, alarm);
        }
    }

    /**
     * Matches intent.getAction(), unlike handleIntent. Either handled action has its alarm removed
     * afterwards, and the return value tells whether the action was recognised.
     */
    private boolean handleEngineAlarmEvents(Context ctx, Intent intent) {
        boolean handled = false;
        String action = intent.getAction();
        if ("com.dianxinos.optimizer.action.ALARM_EVENT_MANAGER".equals(action)) {
            AlarmServiceManager.getInstance(ctx).fireDueAlarms();
            handled = true;
        } else {
            if ("com.dianxinos.optimizer.action.ALARM_EVENT_APP_TRASH_DATA_UPDATE".equals(action)) {
                triggerAutoDbUpdate(ctx, "appdata_sdk", action, DEFAULT_DB_UPDATE_INTERVAL);
                handled = true;
            }
        }
        if (handled) {
            AlarmServiceManager.getInstance(ctx).removeAlarm(action);
        }
        return handled;
    }
}
