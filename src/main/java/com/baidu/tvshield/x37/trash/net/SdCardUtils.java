/*
 * Lists storage volume paths by calling StorageManager's hidden getVolumePaths method through
 * reflection. Only paths that exist and report a nonzero total size are kept. If the reflective
 * call or a size check throws, the primary external storage directory is added instead.
 */
package com.baidu.tvshield.x37.trash.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SdCardUtils {

    private static final boolean debug = EnvConfig.debug;

    @SuppressLint("NewApi")
    public static String[] getStoragePaths(Context context) {

        List<String> pathList = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context
                .getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

        try {
            Method getVolumePaths = StorageManager.class
                    .getDeclaredMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            Object value = getVolumePaths.invoke(storageManager);
            // A result that is not a String[] yields an empty array, because the fallback runs
            // only on an exception.
            if (value != null && value instanceof String[]) {
                String[] paths = (String[]) value;
                for (String path : paths) {
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        StatFs statFs = new StatFs(path);
                        // Casting before multiplying keeps the byte count in long: 1,000,000
                        // blocks of 4096 bytes is 4,096,000,000, which would overflow int. Volumes
                        // reporting zero bytes are skipped.
                        if((long) statFs.getBlockCount() * statFs.getBlockSize() != 0){
                            pathList.add(path);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (debug) {
                Logger.logErrorWithException("SdCardUtils", "getStoragePaths Error:", e);
            }
            // Paths added before the exception stay in the list, so the result can hold both those
            // and this fallback path.
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                pathList.add(file.getAbsolutePath());
            }
        }

        return pathList.toArray(new String[pathList.size()]);
    }

}
