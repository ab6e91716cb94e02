/*
 * Callback for one detail entry: type, path, item count and app count.
 */
package com.baidu.tvshield.trash;

public interface ItemListener {
	public void onItemDetail(int type, String path, long itemCount, int appCount);
}
