/*
 * Receives the cleaned size reported for one trash type.
 */
package com.baidu.tvshield.trash;

public interface SizeListener {
	public void onSizeUpdated(int type, long cleanSize);
}
