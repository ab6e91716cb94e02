/*
 * Callbacks for one run: begin, each item with progress, percent with activity text, then done.
 */
package com.baidu.tvshield.trash;

import com.baidu.tvshield.x37.trash.item.TrashItem;

public interface ResultListener {
	public void onBegin();

	public void onItem(int progress, TrashItem trashItem);

	public void onDone();

	public void onProgress(int percent, String activity);
}
