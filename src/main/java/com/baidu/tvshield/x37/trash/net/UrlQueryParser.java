/*
 * Turns a URI query into an ordered list of decoded name and value pairs; a URI with no query
 * gives an empty list.
 */
package com.baidu.tvshield.x37.trash.net;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a URI's query into decoded name and value pairs, in their order.
 */
public class UrlQueryParser {

    public static List<Pair<String, String>> parse(URI uri, String charset) throws UnsupportedEncodingException {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        // The raw query is used so that an encoded '&' or '=' (%26, %3D) inside a value survives
        // the split and is decoded only afterwards.
        String query = uri.getRawQuery();
        if (query == null) {
            return pairs;
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            // The part is split at its first '='. Example: "a=1=2&b&&c=%20" gives (a, "1=2"), (b,
            // ""), (c, " "); the empty part between the two '&' is skipped, and URLDecoder also
            // turns '+' into a space.
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new Pair<String, String>(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset)));
        }
        return pairs;
    }
}
