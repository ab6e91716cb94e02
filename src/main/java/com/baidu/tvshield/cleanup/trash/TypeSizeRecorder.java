/*
 * Keeps a running size total for each trash type in a SparseArray and stores those totals in
 * preferences through the Preferences base class. recoverSizes loads the saved non-zero totals,
 * recordItem adds scanned items, removeItemSize and setSize adjust the totals, and saveSizes
 * writes them and empties the array. Adjusting calls change only types that already have a holder,
 * so the totals must be recovered or recorded first.
 */
package com.baidu.tvshield.cleanup.trash;

import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.util.Preferences;
import com.baidu.tvshield.x37.trash.item.ApkFileItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.common.AppContext;

class TypeSizeRecorder extends Preferences {
	private static final boolean debug = Config.DEBUG;
	private SparseArray<SizeHolder> sizes = new SparseArray<SizeHolder>();
	

	/**
	 * Types whose stored size is 0 get no holder, so later subtractSize or setSize calls for them
	 * do nothing.
	 */
	void recoverSizes() {
		sizes.clear();
		for (int type : TrashType.ALL_TYPES) {
			long size = getTrashSize(AppContext.get(), type);
			if (0 != size) {
				sizes.put(type, new SizeHolder(size));
				if (debug) {
					Logger.debug(
							"TypeSizeRecorder",
							"recoveryRecorder Type=" + type + ", Size="
									+ size );
				}
			}
		}
	}

	private void addSize(int type, long size) {
		if (debug) {
			Logger.debug("TypeSizeRecorder",
					"addSize Type=" + type + ", Size=" + size);
		}
		SizeHolder holder = sizes.get(type);
		if (holder == null) {
			holder = new SizeHolder();
			sizes.put(type, holder);
		}
		holder.size += size;
	}

	/**
	 * The array is cleared after saving, so further adjustments need another recoverSizes or
	 * recordItem first.
	 */
	void saveSizes() {
		int count = sizes.size();
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				saveTrashSize(AppContext.get(),
						sizes.keyAt(i), sizes.valueAt(i).size);
				if (debug) {
					Logger.debug(
							"TypeSizeRecorder",
							"SIZE_OMG: SaveSize:TrashType="
									+ sizes.keyAt(i) + ", Size="
									+ sizes.valueAt(i).size);
				}
			}
		}
		sizes.clear();
	}

	/**
	 * Items of type 64 and 128 are split into cleanable and reserved totals under 100/101 and
	 * 102/103. Type 8 goes to 104 if the ApkFileItem is installed and to 8 if not. Types 0, 4 and
	 * 8192 are not counted.
	 */
	void recordItem(TrashItem item) {
		switch (item.trashType) {
		case 64: {
			if (item instanceof AppTrashItem) {
				AppTrashItem appTrashItem = (AppTrashItem) item;
				addSize(100, appTrashItem.getCleanableSize());
				addSize(101, appTrashItem.getReservedSize());
			}
			break;
		}
		case 128: {
			if (item instanceof AppTrashItem) {
				AppTrashItem appTrashItem = (AppTrashItem) item;
				addSize(102, appTrashItem.getCleanableSize());
				addSize(103, appTrashItem.getReservedSize());
			}
			break;
		}
		case 8: {
			if (item instanceof ApkFileItem) {
				if (((ApkFileItem) item).installed) {
					addSize(104, item.size);
				} else {
					addSize(8, item.size);
				}
			}
			break;
		}
		case 0:
		case 4:
		case 8192: {
			break;
		}
		default: {
			addSize(item.trashType, item.size);
			break;
		}
		}
	}

	/**
	 * Clamps at zero rather than going negative; for example a total of 100 minus 150 gives 0.
	 */
	private void subtractSize(int type, long size) {
		SizeHolder holder = sizes.get(type);
		if (holder != null) {
			if (holder.size > 0) {
				if (holder.size > size) {
					holder.size -= size;
				} else {
					holder.size = 0;
				}
			}
		}
	}

	void setSize(int type, long size) {
		SizeHolder holder = sizes.get(type);
		if (holder != null) {
			holder.size = size;
		}
	}

	/**
	 * Group items of type 64 or 128 are skipped, and an app item that is neither suggested nor
	 * reserved changes nothing. Types 0, 4 and 8192 fall to the default branch here, but they have
	 * a holder only if one was recovered.
	 */
	void removeItemSize(TrashItem item, long size) {
		switch (item.trashType) {
		case 64: {
			if (!(item instanceof AppTrashItemGroup)
					&& item instanceof AppTrashItem) {
				AppTrashItem appTrashItem = (AppTrashItem) item;
				if (appTrashItem.isSuggested()) {
					subtractSize(100, size);
				} else if (appTrashItem.isReserved()) {
					subtractSize(101, size);
				}
			}
			break;
		}
		case 128: {
			if (!(item instanceof AppTrashItemGroup)
					&& item instanceof AppTrashItem) {
				AppTrashItem appTrashItem = (AppTrashItem) item;
				if (appTrashItem.isSuggested()) {
					subtractSize(102, size);
				} else if (appTrashItem.isReserved()) {
					subtractSize(103, size);
				}
			}
			break;
		}
		case 8: {
			if (item instanceof ApkFileItem){
				if (((ApkFileItem) item).installed) {
					subtractSize(104, size);
				} else {
					subtractSize(8, size);
				}
			}
			break;
		}
		default: {
			subtractSize(item.trashType, size);
			break;
		}
		}
	}

	private static class SizeHolder {
		long size;

		SizeHolder() {
		}

		SizeHolder(long size) {
			this.size = size;
		}
	}
}
