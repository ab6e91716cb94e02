/*
 * Maps a path to an int hash, ignoring letter case, and caches each result by lowercase path. The
 * hash is a polynomial over the path's UTF-8 bytes, seeded with hashModulus and multiplied by
 * hashBase per byte, with int overflow wrapping.
 */
package com.baidu.tvshield.trash;

import com.baidu.tvshield.x37.trash.net.AppContextHolder;
import com.baidu.tvshield.x37.trash.net.ArrayMap;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class TrashPathEncoder {
    private static final boolean DEBUG = EnvConfig.debug;
    private final boolean enabled;
    private ArrayMap<String, Integer> hashCache = new ArrayMap<>();
    private final int hashBase = TrashPrefs.getMultiplierNonZeroOddNumber(AppContextHolder.getContext());
    private final int hashModulus = TrashPrefs.getInitialNonZeroOddNumber(AppContextHolder.getContext());

    public TrashPathEncoder() {
        // Hashing is enabled only when both values are odd and nonzero and neither is -1;
        // otherwise every encode returns -1.
        if ((-1 == this.hashBase || -1 == this.hashModulus) || 0 == this.hashModulus || this.hashModulus % 2 == 0 || 0 == this.hashBase) {
            this.enabled = false;
            return;
        }
        this.enabled = this.hashBase % 2 != 0;
    }

    private int computeHash(String fullPath) {
        if (!this.enabled) {
            return -1;
        }
        int hash = this.hashModulus;
        int base = this.hashBase;
        try {
            byte[] bytes = fullPath.getBytes("UTF-8");
            int len = bytes.length;
            for (int i = 0; i < len; i++) {
                // Bytes are signed, so non-ASCII bytes add values below 0; e.g. seed 7, base 3 and
                // the path a (97) give 3*7 + 97 = 118.
                hash = (base * hash) + bytes[i];
            }
        } catch (UnsupportedEncodingException e) {
            if (DEBUG) {
                Logger.logWarnWithException("TrashPathEncoder", "UnsupportedEncodingException:", e);
            }
        }
        return hash;
    }

    public int encode(String fullPath) {
        String key = fullPath.toLowerCase(Locale.ENGLISH);
        Integer hashValue = this.hashCache.get(key);
        if (hashValue == null) {
            hashValue = Integer.valueOf(computeHash(key));
            this.hashCache.put(key, hashValue);
        }
        return hashValue.intValue();
    }
}
