/*
 * Builds the query fragment from the package name and the SDK level.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The client parameters that every server request carries.
 */
public class AppInfo {

    /**
     * A URL-encoded query fragment: the host package and the Android SDK level.
     */
    public static String getCommonParams(Context context) {
        try {
            // Example: package "a.b" on SDK 28 gives "pkg=a.b&sdk=28".
            return "pkg=" + URLEncoder.encode(context.getPackageName(), "UTF-8") + "&sdk=" + Build.VERSION.SDK_INT;
        } catch (UnsupportedEncodingException e) {
            // The fallback sends only sdk, without pkg.
            return "sdk=" + Build.VERSION.SDK_INT;
        }
    }
}
