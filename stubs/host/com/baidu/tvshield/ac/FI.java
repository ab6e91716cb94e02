package com.baidu.tvshield.ac;

/**
 * Stand-in for the host app's plug-in registry, as the host-side proxy sees it.
 */
public interface FI {
    String getPluginPath(String pkg);
}
