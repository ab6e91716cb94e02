/*
 * Sets and clears the per-thread TrafficStats tag that attributes network traffic, and does
 * nothing below ICE_CREAM_SANDWICH_MR1. Callers pair the two calls: DbUpdateManager sets a tag
 * before its requests and clears it in finally blocks.
 */
package com.baidu.tvshield.x37.trash.net;

import android.annotation.SuppressLint;
import android.net.TrafficStats;
import android.os.Build;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

@SuppressLint("NewApi")
public class TrafficStatsUtils {
	private static final boolean debug = EnvConfig.debug;

	public static void setTrafficStatsTag(int tag) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (debug) {
				Logger.logDebug("TrafficStatsUtils", "set tag 0x"
						+ Integer.toHexString(tag) + " for "
						+ Thread.currentThread().getName());
				// In debug builds only, an existing tag other than 0 or -1 is logged with a stack
				// dump, which shows a set without a prior clear on this thread. The new tag still
				// replaces the old one.
				int oldTag = TrafficStats.getThreadStatsTag();
				if (oldTag != 0 && oldTag != -1) {
					Logger.logError("TrafficStatsUtils",
							"Bad logic! traffic tag already set: 0x"
									+ Integer.toHexString(oldTag));
					Thread.dumpStack();
				}
			}
			TrafficStats.setThreadStatsTag(tag);
		}
	}

	public static void clearTrafficStatsTag() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			TrafficStats.clearThreadStatsTag();
		}
	}
}
