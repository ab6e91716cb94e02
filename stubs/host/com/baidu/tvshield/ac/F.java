package com.baidu.tvshield.ac;

/**
 * Stand-in for the host app's plug-in registry. It knows one plug-in package, whose path is the
 * setting (system property) tvshield.plugin.path.
 */
public class F implements FI, PluginLocator {
    private static final F sInstance = new F();

    public static F getInstance() {
        return sInstance;
    }

    @Override
    public String getPluginPath(String pkg) {
        return System.getProperty("tvshield.plugin.path", "");
    }

    @Override
    public String findPluginPath(String pkg) {
        return getPluginPath(pkg);
    }
}
