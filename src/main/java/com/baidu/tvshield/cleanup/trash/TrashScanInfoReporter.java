/*
 * Collects timing, per-level analysis and count records from a trash scan into one JSON report,
 * and saves it to or reloads it from a hidden file on external storage. The constructor either
 * reloads the last saved report or starts an empty one with "scanner" and "analyse" arrays and
 * deletes the old file. The add methods append one small JSON object per call to the in-memory
 * arrays, and persistData later writes the whole report as a single JSON string.
 */
package com.baidu.tvshield.cleanup.trash;

import android.os.Environment;

import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.common.IoUtils;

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
	private static final boolean debug = Config.DEBUG;

	private JSONArray scannerArray;
	private JSONArray analyseArray;
	private JSONArray uiArray;
	/**
	 * Root object written by persistData; the arrays above are appended to as items are recorded.
	 */
	private JSONObject scanReport;

	private static final String spaceDir = Environment
			.getExternalStorageDirectory().getPath()
			+ "/TrashOptimizer/space";
	private static final String reportFile = spaceDir + "/.trashscanreport";
	private static final String[] suffixes = new String[] { "w", "q" };

	/**
	 * With recover true, the report comes only from the saved file, and uiArray is set only on
	 * that path; otherwise uiArray stays null.
	 */
	public TrashScanInfoReporter(boolean recover) {
		scanReport = new JSONObject();
		scannerArray = new JSONArray();
		analyseArray = new JSONArray();

		if (recover) {
			if (debug) {
				Logger.info("TrashScanInfoReporter",
						"recover data.");
			}
			recoverData();
		} else {
			if (debug) {
				Logger.warn("TrashScanInfoReporter",
						"delete cache.");
			}
			try {
				scanReport.putOpt("scanner", scannerArray);
				scanReport.putOpt("analyse", analyseArray);
			} catch (JSONException e) {
				if (debug)
					e.printStackTrace();
			}

			// Removes the previous report file so a fresh scan does not leave an old report on
			// disk until persistData runs.
			deleteCache();
		}
	}

	private void recoverData() {
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		String readString = "";

		try {
			File file = new File(reportFile);
			// If the file is missing, scanReport stays the empty object made in the constructor,
			// with no "scanner" or "analyse" keys.
			if (file.isFile() && file.exists()) {
				inputStreamReader = new InputStreamReader(
						new FileInputStream(file), "utf-8");
				reader = new BufferedReader(inputStreamReader);
				String line = "";
				while ((line = reader.readLine()) != null) {
					readString += line;
				}
				// All lines are joined with no separators before parsing, so the saved JSON must
				// not depend on line breaks; a parse failure is caught below and leaves the empty
				// report in place.
				scanReport = new JSONObject(readString);
				uiArray = new JSONArray();
				// The parsed report gets a new empty "ui" array, replacing any "ui" value that was
				// stored in the file.
				scanReport.put("ui", uiArray);
			}
		} catch (Exception e) {
			if (debug)
				Logger.debug(
						"TrashScanInfoReporter",
						"recoverCache error!", e);
		} finally {
			IoUtils.closeQuietly(inputStreamReader);
			IoUtils.closeQuietly(reader);
		}
	}

	public void deleteCache() {
		File file = new File(reportFile);
		file.delete();
	}

	/**
	 * Creates the directory if needed, then overwrites the report file with the current report;
	 * write errors are only logged in debug builds.
	 */
	void persistData() {
		File file = new File(spaceDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter writer = null;

		try {
			file = new File(reportFile);
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(
					file));
			writer = new BufferedWriter(outputStreamWriter);
			String reportString = scanReport.toString();
			writer.write(reportString);
			writer.flush();

		} catch (IOException e) {
			if (debug)
				Logger.debug(
						"TrashScanInfoReporter",
						"persistData error!", e);
		} finally {
			IoUtils.closeQuietly(outputStreamWriter);
			IoUtils.closeQuietly(writer);
		}
	}

	/**
	 * Appends one object per call, for example i = 2 and time = 1500 gives
	 * {"scan_duration2":1500}.
	 */
	void addScanDuration(int i, long time) {
		JSONObject scannerArrayItem = new JSONObject();
		try {
			scannerArrayItem.put("scan_duration" + i, time);
			scannerArray.put(scannerArrayItem);
		} catch (JSONException e) {
			if (debug)
				e.printStackTrace();
		}
	}

	/**
	 * Only the two levels in TrashCleanConstants.LEVELS are recorded; LEVELS[0] gives suffix "w"
	 * and LEVELS[1] gives "q", so type "size" at LEVELS[0] gives the key "sizew". Any other level
	 * is silently dropped.
	 */
	public void addAnalyseItem(String type, int level, Object value) {
		String suffix = null;
		if (level == TrashCleanConstants.LEVELS[0]) {
			suffix = suffixes[0];
		} else if (level == TrashCleanConstants.LEVELS[1]) {
			suffix = suffixes[1];
		}
		if (suffix != null) {
			JSONObject analyseArrayItem = new JSONObject();
			try {
				analyseArrayItem.put(type + suffix, value);
				analyseArray.put(analyseArrayItem);
			} catch (JSONException e) {
				if (debug)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same level-to-suffix rule, putting both counts in one object, such as
	 * {"directory_countq":3,"file_countq":10} for LEVELS[1].
	 */
	public void addCountRecord(int level, int dirCount, int fileCount) {
		String suffix = null;
		if (level == TrashCleanConstants.LEVELS[0]) {
			suffix = suffixes[0];
		} else if (level == TrashCleanConstants.LEVELS[1]) {
			suffix = suffixes[1];
		}
		if (suffix != null) {
			JSONObject analyseArrayItem = new JSONObject();
			try {
				analyseArrayItem.put("directory_count" + suffix, dirCount);
				analyseArrayItem.put("file_count" + suffix, fileCount);
				analyseArray.put(analyseArrayItem);
			} catch (JSONException e) {
				if (debug)
					e.printStackTrace();
			}
		}
	}

}
