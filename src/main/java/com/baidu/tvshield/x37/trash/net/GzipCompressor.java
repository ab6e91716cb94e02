/*
 * Gzip-compresses a whole byte array in memory and returns the compressed bytes, closing the gzip
 * stream whether or not writing succeeds.
 */
package com.baidu.tvshield.x37.trash.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip压缩工具类
 */
public class GzipCompressor {

    /**
     * 使用gzip对字节数组进行压缩
     * @param buffer 压缩数据
     * @return 压缩后的字节数组
     * @throws IOException 压缩失败时抛出此异常
     */
    public static byte[] gzip(byte[] buffer) throws IOException {
        GZIPOutputStream out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new GZIPOutputStream(bos);
            out.write(buffer);
            out.flush();
            // finish() writes the gzip trailer into bos before toByteArray copies it out; without
            // it the returned bytes would be an incomplete gzip stream.
            out.finish();
            return bos.toByteArray();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
