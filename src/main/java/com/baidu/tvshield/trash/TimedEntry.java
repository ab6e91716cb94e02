/*
 * Serializable pair of a timestamp and a payload; TrashScanCache writes these stamped with the
 * current time.
 */
package com.baidu.tvshield.trash;

import java.io.Serializable;

class TimedEntry<T extends Serializable> implements Serializable {
	long timestamp;
	T data;

	public TimedEntry(long timestamp, T data) {
		this.timestamp = timestamp;
		this.data = data;
	}
}
