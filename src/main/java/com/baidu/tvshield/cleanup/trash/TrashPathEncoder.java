/*
 * Maps file paths to int hashes using a seeded polynomial over the path's UTF-8 bytes, with the
 * seed and multiplier read from Preferences once, in the constructor. encode lower-cases each
 * path, so case variants share one hash, and memoizes results.
 */
package com.baidu.tvshield.cleanup.trash;

import android.support.v4.util.ArrayMap;

import com.baidu.tvshield.x37.trash.common.AppContext;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class TrashPathEncoder {

    private static final boolean debug = Config.DEBUG;

    private static final String TAG = "TrashPathEncoder";

    private final int multiplier;

    private final int seed;

    private final boolean enabled;

    private ArrayMap<String, Integer> cache = new ArrayMap<String, Integer>();

    public TrashPathEncoder() {
        this.multiplier = Preferences.getHashMultiplier(AppContext.get());
        this.seed = Preferences.getHashSeed(AppContext.get());
        // Enabled only when neither value is -1 and both are odd and non-zero; seed 3 with
        // multiplier 31 passes, seed 4 does not.
        if (-1 == multiplier || -1 == seed) {
            this.enabled = false;
        } else {
            if (seed == 0) {
                this.enabled = false;
            } else if (seed % 2 == 0) {
                this.enabled = false;
            } else if (multiplier == 0) {
                this.enabled = false;
            } else if (multiplier % 2 == 0) {
                this.enabled = false;
            } else {
                this.enabled = true;
            }
        }
    }

    /**
     * Bytes are added as signed values and int arithmetic wraps. Seed 3, multiplier 31 and path
     * "a" (byte 97) give 31 * 3 + 97 = 190. If UTF-8 is unsupported, the seed comes back
     * unchanged, and a disabled encoder gives -1.
     */
    private int hashPath(String fullpath) {
        if (!enabled) return -1;
        int multiplier = this.multiplier;
        int hash = this.seed;
        try {
            byte[] buf = fullpath.getBytes("UTF-8");
            for (byte element : buf) {
                hash = multiplier * hash + element;
            }
        } catch (UnsupportedEncodingException e) {
            if (debug) {
                Logger.log(TAG, "UnsupportedEncodingException:", e);
            }
        }
        return hash;
    }

    /**
     * fullpath must be non-null. Results, including -1, stay cached for the encoder's lifetime.
     */
    public int encode(String fullpath) {
        String pathKey = fullpath.toLowerCase(Locale.ENGLISH);
        Integer cachedHash = cache.get(pathKey);
        if (cachedHash == null) {
            cachedHash = hashPath(pathKey);
            cache.put(pathKey, cachedHash);
        }
        return cachedHash;
    }
}
