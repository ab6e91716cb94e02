/*
 * Classifies the active network into small integer codes and opens HTTP connections that go
 * through a carrier proxy on mobile networks. Both getNetworkType and openConnection (through
 * isMobileNetwork) read the active NetworkInfo from a ConnectivityManager that
 * getConnectivityManager caches in a static field after the first successful lookup. Failures
 * while reading network state are swallowed, so callers get -1 or false rather than an exception.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.compat.ProxyCompat;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class NetworkUtils {
    private static final boolean debug = EnvConfig.debug;

    /**
     * Shared by every caller; it stays null, and is looked up again on the next call, if the
     * system service lookup failed or returned null.
     */
    private static ConnectivityManager connectivityManager = null;

    /**
     * Only the context from the first successful call is used for the lookup; once the field is
     * set, later contexts are ignored.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
        return connectivityManager;
    }

    /**
     * Returns -1 when there is no connectivity service or no active network, and 1 for WiFi,
     * ethernet or WiMAX. Mobile links get a code picked by subtype: 2 for the GPRS/EDGE/CDMA group
     * and for unlisted subtypes, 3 for the UMTS/EVDO/HSPA group, and 5 for LTE. For example, an
     * active mobile network with subtype NETWORK_TYPE_HSDPA returns 3.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return -1;
        }
        NetworkInfo activeNetInfo = null;
        try {
            activeNetInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            if (debug) {
                Logger.logWarn("NetworkUtils", "failed to get active networkinfo: " + e);
            }
        }
        if (activeNetInfo != null) {
            int type = activeNetInfo.getType();
            int subtype = activeNetInfo.getSubtype();
            if (debug) {
                Logger.logDebug("NetworkUtils", "network type = " + type + " : " + subtype);
            }
            if (type == ConnectivityManager.TYPE_WIFI || type == (9 /*ConnectivityManager.TYPE_ETHERNET*/) || type == ConnectivityManager.TYPE_WIMAX) {
                return 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE || (type == 7/*ConnectivityManager.TYPE_BLUETOOTH*/ && subtype > 0)) {
                switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 5;
                // Subtypes not listed above, including NETWORK_TYPE_UNKNOWN (0), fall back to 2.
                default:
                    return 2;
                }
            } else if (type == 2 || type == 7) {
                return -1;
            } else {
                return 2;
            }
        } else {
            return -1;
        }
    }

    /**
     * The proxy is looked up only when the active network is mobile. It is used only when both a
     * host and a port other than -1 come back; otherwise the connection is direct.
     */
    public static HttpURLConnection openConnection(Context context, String urlStr) throws IOException {
        URL url = new URL(urlStr);
        if (TextUtils.isEmpty(url.getHost())) {
            throw new MalformedURLException("Malformed URL: " + urlStr.toString());
        }
        String proxyHost = null;
        int proxyPort = -1;
        if (isMobileNetwork(context)) {
            proxyHost = ProxyCompat.getProxyHost(context, urlStr);
            proxyPort = ProxyCompat.getProxyPort(context, urlStr);
        }

        if (proxyHost != null && proxyPort != -1) {
            try {
                return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost, proxyPort)));
            } catch (IllegalArgumentException e) {
                Logger.logWarnWithException("NetworkUtils", "Unexpected exception: ", e);
            }
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * True only when the active network's type is TYPE_MOBILE, so a Bluetooth link that
     * getNetworkType classifies like a mobile link gets no proxy here.
     */
    private static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = null;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            if (debug) {
                Logger.logWarn("NetworkUtils", "failed to get active networkinfo: " + e);
            }
        }
        if (info != null) {
            return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return false;
    }
}
