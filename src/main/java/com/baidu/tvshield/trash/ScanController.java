package com.baidu.tvshield.trash;

import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;

public interface ScanController extends SizeListener {
	public TrashCleanInfo getTask();

	public void update(int progress, int index, int size, long itemCount, String itemDesc);

	public void setMode(int mode);

	public void start();

	public void finish();
}
