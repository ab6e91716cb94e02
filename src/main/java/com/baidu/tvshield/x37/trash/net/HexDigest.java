/*
 * Turns bytes into lowercase hex text and builds MD5 digests with it. md5Utf8 encodes a string as
 * UTF-8 and passes the bytes to md5, which hashes them and formats the 16-byte digest through
 * toHex into 32 characters. Both digest methods log and return null instead of throwing when the
 * algorithm or the charset is unavailable.
 */
package com.baidu.tvshield.x37.trash.net;

import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 十六进制字符摘要计算处理类
 */
public class HexDigest {
    private static final char[] HEX_CHARS = {
        '0','1','2','3','4','5','6','7','8','9',
        'a','b','c','d','e','f'
    };

    /**
     * 将字节数组转换为十六进制字符串表示
     * @param data 字节数组
     * @return 十六进制字符串
     */
    public static String toHex(byte[] data) {
        // Each byte becomes exactly two characters, so the builder is sized to data.length * 2 and
        // never grows.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xf0 before the unsigned shift takes the high nibble without sign
            // extension; e.g. byte 0xAB (-85) gives index 10 here ('a') and 11 on the next line
            // ('b'), yielding "ab".
            sb.append(HEX_CHARS[(data[i] & 0xf0) >>> 4]);
            sb.append(HEX_CHARS[(data[i] & 0x0f)]);
        }
        return sb.toString();
    }

    /**
     * <p>对字节数组进行md5计算</p>
     * <p><strong>如果未找到md5算法，此方法将记录日志并返回<code>null</code></strong></p>
     * @param data 字节
     * @return md5摘要
     */
    public static String md5(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            return HexDigest.toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.logDebug("DigestEncodingUtils", "Should never happen!", e);
            return null;
        }
    }

    /**
     * <p>对给定的字符进行以UTF-8编码字节后进行md5计算</p>
     * <p><strong>如果未找到md5算法或者UTF-8编码失败，此方法将记录日志并返回<code>null</code></strong></p>
     * @param s 需要进行md5的字符
     * @return md5摘要
     */
    public static String md5Utf8(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            return HexDigest.md5(bytes);
        } catch (UnsupportedEncodingException e) {
            Logger.logDebug("DigestEncodingUtils", "should never happen!", e);
            return null;
        }
    }
}
