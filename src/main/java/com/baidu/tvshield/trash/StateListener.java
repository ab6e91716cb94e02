/*
 * Told when a run starts or stops, and when it completes.
 */
package com.baidu.tvshield.trash;

public interface StateListener {
	void onStateChanged(boolean isStarted);
	void onComplete();
}
