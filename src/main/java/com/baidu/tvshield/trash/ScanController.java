/*
 * Contract for driving one scan task: start, per-item updates, progress, finish; it also receives
 * size updates.
 */
package com.baidu.tvshield.trash;

import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;

public interface ScanController extends SizeListener {
	public TrashCleanInfo getTask();

	public void update(int progress, int id, int trashType, long size, String path);

	public void setProgress(int progress);

	public void start();

	public void finish();
}
