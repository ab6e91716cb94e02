/*
 * Holds the app key and secret, which setReleaseMode chooses, plus the debug and release flags
 * that other classes such as StatsReporter read.
 */
package com.baidu.tvshield.x37.trash.common;

import com.baidu.tvshield.x37.EngineConfig;

public class EnvConfig {
    public static String appKey;
    public static String appSecret;
    /**
     * Copied once at class load, so a later change to EngineConfig.DEBUG does not reach it.
     */
    public static boolean debug = EngineConfig.DEBUG;
    /**
     * Static fields initialize in text order, so this is already true when the static block below
     * runs.
     */
    public static boolean releaseMode = true;

    private static volatile EnvConfig instance;

    static {
        // This runs once at class load so appKey and appSecret are set before any use. A later
        // setReleaseMode call replaces both.
        setReleaseMode(releaseMode);
        instance = null;
    }

    /**
     * True：正常模式 False：测试用
     *
     * @param releaseMode 模式选择
     */
    public static void setReleaseMode(boolean releaseMode) {
        // Both keys are always switched together with the mode.
        EnvConfig.releaseMode = releaseMode;

        if (EnvConfig.releaseMode) {
            appKey = "YOUR_API_KEY";
            appSecret = "YOUR_API_SECRET";
        } else {
            appKey = "YOUR_TEST_API_KEY";
            appSecret = "YOUR_TEST_API_SECRET";
        }
    }
}
