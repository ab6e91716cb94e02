/*
 * Models one app-related trash entry whose trash type is 128 when any package in a '+'-joined name
 * is installed, and 64 otherwise. The suggest and reserve methods decide an entry's bucket: for
 * type 128 they check groupType (and suggested) first and can fall back to category, and for type
 * 64 they check category only. deleteFiles and clean mark the entry cleaned and reduce its pending
 * size.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;
import com.baidu.tvshield.x37.trash.cleaninfo.SelectedCleanInfo;
import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;
import com.baidu.tvshield.x37.trash.net.SystemServiceUtils;
import com.baidu.tvshield.x37.trash.common.EnvConfig;

import java.io.File;
import java.io.Serializable;

public class AppTrashItem extends TrashItem implements Serializable {
	private static final boolean DEBUG = EnvConfig.debug; // 开发调试开关
	public int groupType;
	public String pathDesc;
	public int appType;
	public int fileType;
	public String extraDesc;
	public boolean suggested;
	public long pendingSize;
	public int subType;
	public boolean cleaned; // 已清理过
	public long duration;

	public int category; // 1-reserve 2-suggest

	public long lastModified;
	public String commonPath;

	/**
	 * Splits pkg on '+' and stops at the first name the PackageManager knows; a
	 * NameNotFoundException moves on to the next name. For "a+b" with only b installed, the type
	 * is 128. A null PackageManager, or no installed name, gives 64. The implicit base constructor
	 * still assigns itemId.
	 */
	AppTrashItem(String pkg, Context ctx) {
		packageName = pkg;
		boolean installedApp = false;
		PackageManager pm = SystemServiceUtils.getPackageManager(ctx);
		if (pm != null) {
			String[] pkgs = pkg.split("\\+");
			for (String i : pkgs) {
				try {
					if (pm.getPackageInfo(i, 0) != null) {
						installedApp = true;
						break;
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		if (installedApp) {
			trashType = 128;
		} else {
			trashType = 64;
		}
	}

	public AppTrashItem(int type) {
		super(type);
	}

	public AppTrashItem(Parcel in) {
		super(in);
		appType = in.readInt();
		fileType = in.readInt();
		pathDesc = in.readString();
		groupType = in.readInt();
		extraDesc = in.readString();
		suggested = in.readInt() == 1;
		pendingSize = in.readLong();
		subType = in.readInt();
		cleaned = in.readInt() == 1;
		category = in.readInt();
		lastModified = in.readLong();
		commonPath = in.readString();
		duration = in.readLong();
	}

	/**
	 * Passes subType through to deleteOlderThan, then subtracts pendingSize from size with a floor
	 * of zero: size 100 and pendingSize 150 leave size 0. Resetting pendingSize means a second
	 * call subtracts nothing.
	 */
	public void deleteFiles(DeleteTask<? extends SizeListener> fileDeleteTask) {
		TrashFileHelper.deleteOlderThan(new File(filePath), subType,
				fileDeleteTask);
		cleaned = true;
		size -= pendingSize;
		if (size < 0) {
			size = 0;
		}
		pendingSize = 0;
	}

	/**
	 * For type 128, groupType 2 returns the whole size and a suggested child returns only
	 * pendingSize; anything else falls through to the type-64 rule, where category 2 returns size.
	 * All other cases return 0.
	 */
	public long getSuggestSize() {
		switch (trashType) {
		case 128:
			if (2 == groupType) {
				return size;
			} else if (suggested) { // 子项
				return pendingSize;
			}
			// 继续按 category 判断
		case 64:
			if (2 == category) {
				return size;
			}
			break;
		default:
			return 0;
		}
		return 0;
	}

	/**
	 * Unlike getSuggestSize, type 128 has no category fallback here: only groupType 2, or
	 * groupType 1 with suggested set, counts.
	 */
	public boolean isSuggestCategory() {
		boolean result = false;
		if (128 == trashType) {
			result = (2 == groupType)
					|| ((1 == groupType) && suggested);
		} else if (64 == trashType) {
			result = (2 == category);
		}
		return result;
	}

	/**
	 * Type 128 with groupType 1 returns size; otherwise control falls through, so category 1
	 * returns size for both types.
	 */
	public long getReserveSize() {
		switch (trashType) {
		case 128:
			if (1 == groupType) {
				return size;
			}
			// 继续按 category 判断
		case 64:
			if (1 == category) {
				return size;
			}
			break;
		default:
			return 0;
		}

		return 0;
	}

	/**
	 * For type 128 only groupType is checked; category is checked only for type 64.
	 */
	public boolean isReserveCategory() {
		boolean result = false;
		if (128 == trashType) {
			result = (1 == groupType);
		} else if (64 == trashType) {
			result = (1 == category);
		}
		return result;
	}

	@Override
	public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
		// The base clean deletes the files and zeroes size; zeroing pendingSize as well makes
		// suggest totals drop to 0.
		super.clean(ctx, fileDeleteTask);
		cleaned = true;
		pendingSize = 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor exactly; booleans are written as 1 or
		// 0.
		super.writeToParcel(dest, flags);
		dest.writeInt(appType);
		dest.writeInt(fileType);
		dest.writeString(pathDesc);
		dest.writeInt(groupType);
		dest.writeString(extraDesc);
		dest.writeInt(suggested ? 1 : 0);
		dest.writeLong(pendingSize);
		dest.writeInt(subType);
		dest.writeInt(cleaned ? 1 : 0);
		dest.writeInt(category);
		dest.writeLong(lastModified);
		dest.writeString(commonPath);
		dest.writeLong(duration);
	}

	public static final Parcelable.Creator<AppTrashItem> CREATOR = new Parcelable.Creator<AppTrashItem>() {

		@Override
		public AppTrashItem createFromParcel(Parcel source) {
			return new AppTrashItem(source);
		}

		@Override
		public AppTrashItem[] newArray(int size) {
			return new AppTrashItem[size];
		}
	};

	@Override
	public String toString() {
		return "groupId: " + groupId + ", appType: " + appType
				+ ", fileType: " + fileType + ", pathDesp: " + pathDesc
				+ ", filePath: " + filePath + ", trashType: " + trashType
				+ ", appName: " + appName + ", pkgName: " + packageName
				+ ", size: " + size
				+ ", duration: " + duration
				+ ", commonPath: "
				+ commonPath;
	}

	public TrashCleanInfo createTask(boolean uncheckValue) {
		return new SelectedCleanInfo(itemId, trashType, uncheckValue, this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
