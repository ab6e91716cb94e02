/*
 * Receives a scan's events in this order: onScanStart, onListReady with all candidates (skipped
 * when none are found), onProgress for each candidate, then onScanFinished with the filtered list.
 */
package com.baidu.tvshield.x37.trash.process;

import java.util.List;

public interface ScanListener {

	public void onScanStart();

	public void onProgress(ProcessInfo processInfo, int progress);

	public void onListReady(List<ProcessInfo> processInfoList);

	public void onScanFinished(List<ProcessInfo> processInfoList);

}
