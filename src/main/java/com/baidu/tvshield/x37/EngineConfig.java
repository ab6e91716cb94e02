/*
 * Holds a global, writable DEBUG switch that is off by default.
 */
package com.baidu.tvshield.x37;

public class EngineConfig {
	public static boolean DEBUG = false;
}
