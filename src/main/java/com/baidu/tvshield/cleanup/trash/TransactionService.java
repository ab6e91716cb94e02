/*
 * Routes the plugin's start-up and alarm work through a single entry point. init sets up the app
 * context and sends an intent built by getTargetIntent to the host service. That intent carries
 * the real action as an extra and names handleIntent as its receiver. handleIntent then either
 * starts the background start-up work or passes alarm actions to handleEngineAlarmEvents. The
 * background work and the data-update alarm both end in triggerAutoDbUpdate, which saves the next
 * alarm and may run a database update.
 */
package com.baidu.tvshield.cleanup.trash;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.baidu.tvshield.x37.trash.alarm.AlarmServiceManager;
import com.baidu.tvshield.x37.trash.common.AppContext;
import com.baidu.tvshield.x37.trash.common.DataInitializer;
import com.baidu.tvshield.x37.trash.common.UpdateSwitch;
import com.baidu.tvshield.x37.trash.update.DbUpdater;
import com.baidu.tvshield.x37.trash.update.UpdateTimeStore;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;

public class TransactionService {
    private static final String TAG = "TransactionService";
    private static final boolean DEBUG = Config.DEBUG;
    
    /**
     * One week in milliseconds (7 × 86,400,000 = 604,800,000), used as both the alarm spacing and
     * the staleness threshold for the app data update.
     */
    public static final long DEFAULT_DB_UPDATE_INTERVAL = 7 * DateUtils.DAY_IN_MILLIS;
    
    public static void init(final Context ctx) {
        AppContext.init(ctx); //make app context available first

        //start engine service
        ctx.startService(getTargetIntent(ctx, "com.dianxinos.optimizer.engine.action.APP_START")); 
        
        if (Config.DEBUG) Logger.debug(TAG, "init");
    }
    
    /**
     * Builds an explicit intent for the TvshieldService class in the caller's own package. The
     * extras name this class and the method handleIntent as the target. The wanted action travels
     * in "inner_action" rather than as the intent action, because the intent action is always the
     * fixed view action.
     */
    public static Intent getTargetIntent(Context ctx, String action) {
        Intent i = new Intent("com.baidu.action.Tvshield.VIEW");
        i.setPackage(ctx.getPackageName());
        i.addCategory("com.baidu.category.tvshield");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setClassName(ctx, "com.baidu.tvshield.TvshieldService");

        i.putExtra("from_plugin_package", "com.baidu.tvshield.x37");
        i.putExtra("target_class", TransactionService.class.getCanonicalName());
        i.putExtra("target_method", "handleIntent");
        
        i.putExtra("inner_action", action);
        return i;
    }
    
    /**
     * Does nothing for a null intent or a missing "inner_action". The start action is handled
     * here, and every other action goes to handleEngineAlarmEvents.
     */
    public void handleIntent(Context ctx, Intent intent) {
        if (intent != null) {
            String act = intent.getStringExtra("inner_action");
            if (act != null) {
            	
            	if (Config.DEBUG) Logger.debug(TAG, "Received: " + act);
            	
                if ("com.dianxinos.optimizer.engine.action.APP_START".equals(act)) {
                    // The priority is lowered before onAppStart because a new Java thread starts
                    // with its creator's priority, so the worker runs at 2. The calling thread is
                    // then set to 4, not to whatever it had before.
                    Thread thread = Thread.currentThread();
                    thread.setPriority(2);
                    
                    onAppStart(ctx);
                    
                    thread.setPriority(4);
                } else {
                    boolean handled = handleEngineAlarmEvents(ctx, intent);
                    if (handled) {
                    	if (DEBUG) Logger.debug(TAG, "Received: " + act + "succeed");
                    }
                }
            }
        }
    }
    
    /**
     * Runs the start-up steps off the calling thread, in a fixed order: data initialisation,
     * restoring saved alarms, then the first update check.
     */
    private static void onAppStart(final Context ctx) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
            	DataInitializer.init(ctx);
                
                AlarmServiceManager.getInstance(ctx).scheduleRestore();
                
                //trigger app db update
                triggerAutoDbUpdate(ctx, "appdata_sdk", "com.dianxinos.optimizer.action.ALARM_EVENT_APP_TRASH_DATA_UPDATE", DEFAULT_DB_UPDATE_INTERVAL);
            }
        });
        worker.start();
    }
    
    /**
     * The alarm is scheduled before the switch is checked, so the next alarm is saved even when
     * updates are turned off. Only a switch state of exactly 1 lets DbUpdater run.
     */
    public static void triggerAutoDbUpdate(Context ctx, String type, final String alarmEvent, final long interval) {
        scheduleAlarmEvent(ctx, type, alarmEvent, interval);
        
        boolean switchOn = (UpdateSwitch.getState(ctx) == 1);
        if (!switchOn) return;
        DbUpdater.getInstance(ctx).update(type, true);
    }
    
    private static void scheduleAlarmEvent(Context ctx, String type, String alarmName, long interval) {
        long lastUpdateTime = UpdateTimeStore.getLastUpdateTime(ctx, type, 0L);
        long now = System.currentTimeMillis();
        
        //schedule the next event once the interval has passed
        boolean gonnaScheduleNext = (lastUpdateTime == 0L || now >= lastUpdateTime + interval);
        if (gonnaScheduleNext) {
            // The next alarm time is counted from now, not from the last update time.
            long next = System.currentTimeMillis() + interval;
            AlarmServiceManager.getInstance(ctx).saveAlarm(alarmName, next);
        }        
    }

    /**
     * Returns false for actions it does not know, and leaves alarms alone in that case. The
     * manager action fires due alarms and then removes the alarm stored under its own name.
     */
    private boolean handleEngineAlarmEvents(Context ctx, Intent intent) {
        boolean handled = true;
        String action = intent.getStringExtra("inner_action");
        
        if ("com.dianxinos.optimizer.action.ALARM_EVENT_MANAGER".equals(action)) {
            AlarmServiceManager.getInstance(ctx).fireDueAlarms();
        } else if ("com.dianxinos.optimizer.action.ALARM_EVENT_APP_TRASH_DATA_UPDATE".equals(action)) {
            // the fired alarm goes before triggerAutoDbUpdate saves the next one under its name
            AlarmServiceManager.getInstance(ctx).removeAlarm(action);
            triggerAutoDbUpdate(ctx, "appdata_sdk", action, DEFAULT_DB_UPDATE_INTERVAL);
            // Returning here skips the removal below. That removal would otherwise delete the
            // alarm that triggerAutoDbUpdate has just saved under this same name.
            return true;
        } else {
            handled = false;
        }
        
        if (handled) {
            AlarmServiceManager.getInstance(ctx).removeAlarm(action);
        }
        
        return handled;
    }
}
