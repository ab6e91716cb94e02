/*
 * Reads process and input method data from system services: PSS totals for given process ids and
 * the package of the current default input method. A failed per-process read becomes 0, and any
 * failure during the input method lookup yields an empty string.
 */
package com.baidu.tvshield.x37.trash.net;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.baidu.tvshield.x37.trash.common.EnvConfig;

import java.util.List;

public class ProcessInfoUtils {
    
	private static final boolean DEBUG = EnvConfig.debug;

    /**
     * Returns one entry per MemoryInfo in the order the ActivityManager gives them, or an empty
     * array when it returns null or nothing; am must be non-null.
     */
    public static int[] getProcessPssValues(ActivityManager am, int[] pids) {
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
        if (memoryInfoArray == null || memoryInfoArray.length == 0) {
            return new int[0];
        }
        int[] processPssArray = new int[memoryInfoArray.length];
        for (int i = 0; i < memoryInfoArray.length; i++) {
            try {
                processPssArray[i] = memoryInfoArray[i].getTotalPss();
            } catch (Exception e) {
            	if (DEBUG) {
            		e.printStackTrace();
            	}
                processPssArray[i] = 0;
            }
        }
        return processPssArray;
    }

    /**
     * Matches the id in the secure DEFAULT_INPUT_METHOD setting against the ids of enabled input
     * methods and returns the first match's package; no match, a null setting or any exception
     * leaves the empty string.
     */
    public static String getDefaultInputMethodPackage(Context context) {
        String packageName = "";
        try {
            String defaultInputMethod = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            InputMethodManager imManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> methodInfoList = imManager
                    .getEnabledInputMethodList();
            for (int i = 0, size = methodInfoList.size(); i < size; i++) {
                InputMethodInfo methodInfo = methodInfoList.get(i);
                if (methodInfo.getId().equals(defaultInputMethod)) {
                    packageName = methodInfo.getPackageName();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return packageName;
    }
}
