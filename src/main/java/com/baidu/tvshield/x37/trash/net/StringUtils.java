/*
 * Strips leading characters at or below the space code, plus non-breaking spaces, and keeps
 * trailing whitespace.
 */
package com.baidu.tvshield.x37.trash.net;

public class StringUtils {

    // only left trim (also skips non-breaking spaces), no right trim
    public static String trimLeadingWhitespace(String s) {
        int len = s.length();
        int st = 0;

        while ((st < len) && (s.charAt(st) <= ' ' || s.charAt(st) == 0xa0)) {
            st++;
        }

        // Input with nothing to strip is returned as the same string object.
        if (st > 0) {
            return s.substring(st);
        }

        return s;
    }

}
