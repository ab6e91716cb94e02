/*
 * Keeps one process-wide proxy that creates the engine object lazily through its static
 * getInstance(Context) and caches it. Each invoke looks up a public method by name and types on
 * that object and calls it. A method's own exception is unwrapped before logging. A failed engine
 * load is not cached, so the next call tries again.
 */
package com.baidu.tvshield.engine;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls the plug-in's engine, com.baidu.tvshield.x37.EngineImpl, by reflection. A call that fails
 * is logged through PluginHelper and gives null.
 */
public class PluginProxy {
    private static PluginProxy sInstance;

    private final Context mContext;
    private Object mTarget;

    private PluginProxy(Context context) {
        mContext = context;
    }

    /**
     * Only the first context is kept, and later ones are ignored.
     */
    public static synchronized PluginProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginProxy(context);
        }
        return sInstance;
    }

    public Object invoke(String method) {
        return invoke(method, new Class[0]);
    }

    private synchronized Object getTarget() throws Exception {
        if (mTarget == null) {
            // Loaded with this class's loader and initialized on load.
            Class<?> engine = Class.forName("com.baidu.tvshield.x37.EngineImpl", true,
                    PluginProxy.class.getClassLoader());
            mTarget = engine.getMethod("getInstance", Context.class).invoke(null, mContext);
        }
        return mTarget;
    }

    public Object invoke(String method, Class<?>[] paramTypes, Object... args) {
        try {
            Object target = getTarget();
            return target.getClass().getMethod(method, paramTypes).invoke(target, args);
        } catch (InvocationTargetException e) {
            PluginHelper.logException(e.getCause());
        } catch (Throwable e) {
            PluginHelper.logException(e);
        }
        return null;
    }
}
