/*
 * Reads the system's HTTP proxy host and port, choosing the API by SDK level. Below 16 it uses the
 * context-based Proxy getters, and from 17 the default getters. At exactly 16 it invokes
 * Proxy.getProxy(Context, String) reflectively for the given URL. Host falls back to null and port
 * to -1 when no proxy is found or the call fails.
 */
package com.baidu.tvshield.x37.trash.compat;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class ProxyCompat {
	
	private static Method getProxyMethod;

	static {
		try {
			getProxyMethod = Proxy.class.getMethod("getProxy", Context.class, String.class);
		} catch (NoSuchMethodException e) {
			getProxyMethod = null;
		}
	}
	
	public static String getProxyHost(Context context, String url) {
		// Example: on SDK 16 with a proxy set, neither branch matches, and getProxy returns a
		// java.net.Proxy whose socket address supplies the host name.
		if (Build.VERSION.SDK_INT < 16) {
			return Proxy.getHost(context);
		} else if (Build.VERSION.SDK_INT >= 17) {
			return Proxy.getDefaultHost();
		} else {
			if (getProxyMethod != null) {
				Object obj;
				try {
					obj = getProxyMethod.invoke(null, context, url);
				} catch (IllegalAccessException e) {
					return null;
				} catch (InvocationTargetException e) {
					return null;
				}
				// The comparison with NO_PROXY is by reference. A direct connection returns that
				// shared instance, which is skipped here and yields null.
				if (obj != null && (java.net.Proxy) obj != java.net.Proxy.NO_PROXY) {
					InetSocketAddress isa = (InetSocketAddress) ((java.net.Proxy) obj).address();
					return isa.getHostName();
				}
			}
		}
		return null;
	}
	
	public static int getProxyPort(Context context, String url) {
		if (Build.VERSION.SDK_INT < 16) {
			return Proxy.getPort(context);
		} else if (Build.VERSION.SDK_INT >= 17) {
			return Proxy.getDefaultPort();
		} else {
			if (getProxyMethod != null) {
				// Building the argument array by hand passes the same two arguments as the varargs
				// call in getProxyHost.
				Object[] args = new Object[2];
				args[0] = context;
				args[1] = url;
				Object obj;
				try {
					obj = getProxyMethod.invoke(null, args);
				} catch (IllegalAccessException e) {
					return -1;
				} catch (InvocationTargetException e) {
					return -1;
				}
				if (obj != null && (java.net.Proxy) obj != java.net.Proxy.NO_PROXY) {
					InetSocketAddress isa = (InetSocketAddress) ((java.net.Proxy) obj).address();
					return isa.getPort();
				}
			}
		}
		return -1;
	}
}
