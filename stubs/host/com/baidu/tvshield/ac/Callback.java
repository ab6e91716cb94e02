package com.baidu.tvshield.ac;

/**
 * Stand-in for the host app's callback type (the host is not part of this project): the plug-in
 * reports a job's start, its progress and its end through it.
 */
public interface Callback {
    void onBegin(Object... args);

    void onProgress1(Object... args);

    void onProgress2(Object... args);

    void onEnd(Object... args);
}
