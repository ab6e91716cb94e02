/*
 * File and stream helpers for copying, reading whole files, measuring and deleting trees. Every
 * stream passes through copyStream or StreamUtils.readAllBytes and is released with closeQuietly
 * in a finally block, so close errors never hide a result or an earlier exception.
 * readFileToString turns read failures into null. copyFile and readFileBytes pass IOException on
 * to the caller.
 */
package com.baidu.tvshield.x37.trash.net;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Behaves the same as closeQuietly, so errors from close are swallowed here as well.
     */
    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Reads until the end of the stream and writes only the count bytes filled on each round,
        // so a short last read is not padded.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Throws when src cannot be read, so a caller knows that nothing was copied.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        // src is opened before the try block, so if it cannot be opened the exception leaves
        // before dst is created or truncated.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            copyStream(in, out);
            return true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return StreamUtils.readAllBytes(in);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The whole text of a small file such as /proc/<pid>/status, or null when it cannot be read.
     */
    public static String readFileToString(String path) {
        try {
            // The bytes are decoded with the platform default charset.
            return new String(readFileBytes(new File(path)));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The total size of a file, or of every file under a folder.
     */
    public static long getFileSize(File file) {
        // listFiles gives null for a plain file, which is the base case of the recursion, and an
        // empty folder adds 0. Only the lengths of files are summed, never the length of a folder
        // entry itself.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    public static void deleteFile(File file) {
        deleteFile(file, true);
    }

    /**
     * Deletes the file or folder; with recursive false, a folder is deleted only when empty.
     */
    public static void deleteFile(File file, boolean recursive) {
        // With recursive false nothing is listed, so File.delete fails silently on a folder that
        // is not empty. Once recursion starts it stays on, so a folder's contents go before the
        // folder itself, which File.delete needs.
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        file.delete();
    }
}
