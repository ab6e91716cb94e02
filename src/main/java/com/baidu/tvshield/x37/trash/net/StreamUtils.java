/*
 * Reads an InputStream to its end into a byte array, in 1,024-byte chunks; the stream itself is
 * not closed, so the caller still owns it.
 */
package com.baidu.tvshield.x37.trash.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static byte[] readAllBytes(InputStream is) throws
			IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[1024];
			while (true) {
				int readLen = is.read(buf, 0, buf.length);
				if (readLen == -1) {
					break;
				}
				baos.write(buf, 0, readLen);
			}
			return baos.toByteArray();
        } finally {
            IoUtils.closeQuietly(baos);
        }
    }

}
