package com.baidu.tvshield.x37.trash.util;

import com.baidu.tvshield.x37.EngineConfig;

public class Config {
    public static String apiKey;
    public static String apiSecret;
    public static boolean DEBUG = EngineConfig.debug;
    public static boolean releaseMode = true;

    private static volatile Config instance;

    static {
        // This runs once at class load so apiKey and apiSecret are set before any use. A later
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
        Config.releaseMode = releaseMode;

        if (Config.releaseMode) {
            apiKey = "YOUR_API_KEY";
            apiSecret = "YOUR_API_SECRET";
        } else {
            apiKey = "YOUR_TEST_API_KEY";
            apiSecret = "YOUR_TEST_API_SECRET";
        }
    }
}
