/*
 * One process-wide switch, false until some code sets it.
 */
package com.baidu.tvshield.x37;

public class Flags {
    public static boolean enabled;
}
