/*
 * Plugin-side entry point: sends scan and cleanup calls to TrashScanManager and process calls to
 * ProcessCleaner, adding fixed arguments the engine interface does not expose. One lazily built
 * instance holds the application context. init must run for TransactionService to start the
 * background app-data and database updates.
 */
package com.baidu.tvshield.trash;

import android.content.Context;

import com.baidu.tvshield.ac.Callback;
import com.baidu.tvshield.x37.trash.process.ProcessCleaner;

import java.util.List;

public class TrashManager {
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so no thread sees a
	 * half-built instance.
	 */
	private static volatile TrashManager sInstance;
	private Context mContext;

	private TrashManager(Context context) {
		// Keeps the application context, so the singleton never holds on to an Activity or Service
		// that passed itself in.
		mContext = context.getApplicationContext();
	}

	public static TrashManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (TrashManager.class) {
				if (sInstance == null) {
					sInstance = new TrashManager(context);
				}
			}
		}

		return sInstance;
	}

	public void init() {
		TransactionService.init(mContext);
	}

	public void startScan(String clientId, int[] trashTypes, final Callback callback) {
		TrashScanManager scanManager = TrashScanManager.getInstance(mContext);
		scanManager.startScan(clientId, null, true, trashTypes, callback);
	}

	/**
	 * The privacyFlags value is passed through; the remaining cleanup arguments are always the
	 * fixed 0L, false and true.
	 */
	public void cleanTrash(String clientId, int privacyFlags, final Callback callback) {
		TrashScanManager scanManager = TrashScanManager.getInstance(mContext);
		scanManager.startCleanup(clientId, privacyFlags, 0L, false, true, callback);
	}

	public void stopScan(String clientId) {
		TrashScanManager.getInstance(mContext).stopScan(clientId);
	}

	public void cancelCleaning(String clientId) {
		TrashScanManager.getInstance(mContext).cancelCleanup(clientId);
	}

	public void scanRunningProcesses(Callback callback) {
		ProcessCleaner.getInstance(mContext).scanProcesses(true, true, false, callback);
	}

	public void killProcesses(List<String> pkgs, Callback callback) {
		ProcessCleaner.getInstance(mContext).cleanPackages(pkgs, callback);
	}
}
