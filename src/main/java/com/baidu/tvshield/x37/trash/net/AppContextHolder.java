/*
 * Stores the application context from init in a static field. getContext returns null until init
 * has run.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;

/**
 * Keeps the application context that init hands over.
 */
public class AppContextHolder {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
