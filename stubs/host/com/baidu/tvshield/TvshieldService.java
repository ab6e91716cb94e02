package com.baidu.tvshield;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the host app's service: it hands an intent that a plug-in started to the plug-in
 * class and method named in its extras target_class and target_method.
 */
public class TvshieldService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Class<?> target = Class.forName(intent.getStringExtra("target_class"));
            target.getMethod(intent.getStringExtra("target_method"), android.content.Context.class, Intent.class)
                    .invoke(target.newInstance(), getApplicationContext(), intent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
