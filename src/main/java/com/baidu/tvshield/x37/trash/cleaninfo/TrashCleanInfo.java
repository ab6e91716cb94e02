/*
 * Serializable holder of an id, trash type, item and path, all public and mutable. The constructor
 * sets only the first three, so path stays null until it is assigned. toString prints id, type and
 * path but not the item.
 */
package com.baidu.tvshield.x37.trash.cleaninfo;

import com.baidu.tvshield.x37.trash.item.TrashItem;

import java.io.Serializable;

/**
 * base class for trash clean info
 *
 */
public class TrashCleanInfo implements Serializable {

	public TrashCleanInfo(int id, int trashType, TrashItem item) {
		this.id = id;
		this.trashType = trashType;
		this.item = item;
	}

	public int id;
	/**
	 * 对应item的类型
	 */
	public int trashType;
	
	public TrashItem item;
	
	public String path;
	
	@Override
	public String toString() {
		return "TrashCleanInfo{" +
				"id=" + id +
				", trashType=" + trashType +
				", path='" + path + '\'' +
				'}';
	}

}
