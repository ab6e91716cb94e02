/*
 * Collects scan timings and analysis entries into one JSON report and saves it to a file in a
 * fixed external-storage folder. A new reporter attaches fresh scanner and analyse arrays and
 * deletes the old file, while a recovering one reloads the saved report and adds an empty ui
 * array. The add methods append small objects whose keys carry an app suffix or a trash type, and
 * persistData writes the whole report over the file.
 */
package com.baidu.tvshield.trash;

import android.os.Environment;

import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrashScanInfoReporter {
    private static final String reportFile;
    private static final String spaceDir = Environment.getExternalStorageDirectory().getPath() + "/TrashOptimizer/space";
    private JSONArray analysis = new JSONArray();
    private JSONObject report = new JSONObject();
    private JSONArray scanDurations = new JSONArray();
    private JSONArray uiArray;
    private static final String[] typeSuffixes = {"w", "q"};
    private static final boolean DEBUG = EnvConfig.debug;

    static {
        reportFile = spaceDir + "/.trashscanreport";
    }

    public TrashScanInfoReporter(boolean isRecover) {
        if (!isRecover) {
            if (DEBUG) {
                Logger.logWarn("TrashScanInfoReporter", "delete cache.");
            }
            try {
                this.report.putOpt("scanner", this.scanDurations);
                this.report.putOpt("analyse", this.analysis);
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            // The old file is removed so that a later persistData starts from this empty report.
            deleteCache();
            return;
        }
        if (DEBUG) {
            Logger.logInfo("TrashScanInfoReporter", "recover data.");
        }
        recoverData();
    }

    /**
     * Joins the file's lines without separators, which JSON parsing tolerates. A missing file or
     * any read or parse error leaves report as the initial empty object and uiArray null.
     */
    private void recoverData() {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            File file = new File(reportFile);
            if (file.isFile() && file.exists()) {
                inputStreamReader = new InputStreamReader(new FileInputStream(file), "utf-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String str = bufferedReader.readLine();
                    if (str == null) {
                        break;
                    }
                    sb.append(str);
                }
                this.report = new JSONObject(sb.toString());
                this.uiArray = new JSONArray();
                this.report.put("ui", this.uiArray);
            }
        } catch (Exception ex) {
            if (DEBUG) {
                Logger.logWarnWithException("TrashScanInfoReporter", "recoverCache error!", ex);
            }
        } finally {
            IoUtils.closeQuietly(inputStreamReader);
            IoUtils.closeQuietly(bufferedReader);
        }
    }

    public void deleteCache() {
        new File(reportFile).delete();
    }

    public void addAnalyse(String key, int appId, Object value) {
        String typeSuffix = null;
        // Only the two ids in TrashConstants.APP_IDS are recorded, the first with suffix w and the
        // second with q; any other id is dropped. E.g. key size with the first id stores {sizew:
        // value}.
        if (appId == TrashConstants.APP_IDS[0]) {
            typeSuffix = typeSuffixes[0];
        } else if (appId == TrashConstants.APP_IDS[1]) {
            typeSuffix = typeSuffixes[1];
        }
        if (typeSuffix == null) {
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(key + typeSuffix, value);
            this.analysis.put(jsonObj);
        } catch (JSONException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both counts go into one object, keyed with the same suffix rule as addAnalyse, e.g.
     * directory_countq and file_countq for the second id.
     */
    public void addCount(int appId, int dirCount, int fileCount) {
        String typeSuffix = null;
        if (appId == TrashConstants.APP_IDS[0]) {
            typeSuffix = typeSuffixes[0];
        } else if (appId == TrashConstants.APP_IDS[1]) {
            typeSuffix = typeSuffixes[1];
        }
        if (typeSuffix == null) {
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("directory_count" + typeSuffix, dirCount);
            jsonObj.put("file_count" + typeSuffix, fileCount);
            this.analysis.put(jsonObj);
        } catch (JSONException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Keys by trash type, e.g. type 1024 with delta 350 gives {scan_duration1024: 350}.
     */
    void addScanDuration(int trashType, long delta) {
        int id = trashType;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("scan_duration" + id, delta);
            this.scanDurations.put(jsonObj);
        } catch (JSONException ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates the folder if needed and overwrites the file with the report's JSON text; only
     * IOException is caught, and both writers are closed in finally.
     */
    void persistData() {
        File dir = new File(spaceDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(reportFile);
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(this.report.toString());
            bufferedWriter.flush();
        } catch (IOException ex) {
            if (DEBUG) {
                Logger.logWarnWithException("TrashScanInfoReporter", "persistData error!", ex);
            }
        } finally {
            IoUtils.closeQuietly(outputStreamWriter);
            IoUtils.closeQuietly(bufferedWriter);
        }
    }
}
