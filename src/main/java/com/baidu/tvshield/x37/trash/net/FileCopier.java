/*
 * Saves the remaining bytes of a stream as appdata.db under a folder, creating the folder first,
 * and reports failure as false instead of throwing.
 */
package com.baidu.tvshield.x37.trash.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the rest of a stream as appdata.db in the given databases folder.
 */
public class FileCopier {

    public static boolean copy(InputStream in, String dirPath) {
        OutputStream out = null;
        try {
            File dir = new File(dirPath);
            // The result of mkdirs is ignored; if the folder still does not exist, the
            // FileOutputStream constructor throws and copy returns false.
            dir.mkdirs();
            out = new FileOutputStream(new File(dir, "appdata.db"));
            IoUtils.copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The caller's stream is closed too, on success or failure, so the caller cannot reuse
            // in after this call.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
