/*
 * Adds a public, mutable selection flag to TrashCleanInfo. The constructor passes id, type and
 * item up to the base class before it sets the flag.
 */
package com.baidu.tvshield.x37.trash.cleaninfo;

import com.baidu.tvshield.x37.trash.item.TrashItem;

import java.io.Serializable;

/**
 * encapsulate a selected trash
 *
 */
public class SelectedCleanInfo extends TrashCleanInfo implements Serializable {

	public SelectedCleanInfo(int id, int trashType, boolean selected, TrashItem item) {
		super(id, trashType, item);
		this.selected = selected;
	}

	/**
	 * 是否被选中
	 */
	public boolean selected;
}
