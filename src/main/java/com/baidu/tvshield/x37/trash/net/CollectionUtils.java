/*
 * Tests a name against a collection that holds exact names or prefix patterns ending in '*'.
 */
package com.baidu.tvshield.x37.trash.net;

import java.util.Collection;

/**
 * Matching against name lists that may hold "prefix*" patterns.
 */
public class CollectionUtils {

    /**
     * True when an entry equals name, or ends in '*' and the rest of it starts name.
     */
    public static boolean containsMatch(String name, Collection<String> patterns) {
        for (String pattern : patterns) {
            // Example: "com.a*" matches "com.abc" but not "com.b". Every entry is tried in turn,
            // and an empty collection returns false.
            if (pattern.equals(name)
                    || (pattern.endsWith("*") && name.startsWith(pattern.substring(0, pattern.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
}
