/*
 * Builds a map from process ID to UID for running processes. It lists the numeric directories
 * under /proc, reads the Uid line of each process's status file, and keeps only application UIDs.
 */
package com.baidu.tvshield.x37.trash.net;

import android.os.Process;
import android.util.SparseIntArray;

import java.io.File;
import java.util.Locale;

public class ProcessUtils {

    /**
     * Returns the real UID, the first number after "Uid:"; for the line
     * "Uid:\t10057\t10057\t10057\t10057" that is 10057. Returns -1 when the file can't be read or
     * has no Uid line.
     */
    private static int getProcessUid(int pid) {
        String line = IoUtils.readFileToString(String.format(Locale.ENGLISH, "/proc/%d/status", pid));
        if (line != null) {
            // only parses the first occurence of "Uid:"
            String[] statusLines = line.split("\n");
            for (String s : statusLines) {
                if (s.startsWith("Uid:")) {
                    return Integer.parseInt(s.trim().split("\\s+")[1]);
                }
            }
        }
        return -1;
    }

    public static SparseIntArray getRunningProcessUids() {
        SparseIntArray res = new SparseIntArray();
        File procDir = new File("/proc");
        // Non-numeric entries such as "self" throw NumberFormatException when parsed and are
        // skipped by the catch.
        for (File f : procDir.listFiles()) {
            if (f.isDirectory()) {
                try {
                    int pid = Integer.parseInt(f.getName());
                    int uid = getProcessUid(pid);
                    // Drops root and system processes, whose UIDs are below FIRST_APPLICATION_UID
                    // (10000), along with the -1 failure value.
                    if (uid >= Process.FIRST_APPLICATION_UID) {
                        res.append(pid, uid);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return res;
    }
}
