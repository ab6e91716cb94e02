package com.baidu.tvshield.ac;

/**
 * Stand-in for the host app's plug-in registry, as the plug-in sees it.
 */
public interface PluginLocator {
    String findPluginPath(String pkg);
}
