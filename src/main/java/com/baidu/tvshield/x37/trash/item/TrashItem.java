/*
 * Base record for every scanned trash entry: id, group, package, app name, path, size and type. A
 * fresh itemId comes from IdGenerator on each non-parcel construction, while parcelling copies it,
 * so an unparcelled copy keeps the original id. clean either clears a package cache for type 2048
 * or recursively deletes filePath. Type 2048 also makes the description and toString use the app
 * or package name instead of the path. Subclasses write their fields after writeToParcel's fields
 * and read them after this Parcel constructor.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;
import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;
import com.baidu.tvshield.x37.trash.scan.AppCacheScanner;
import com.baidu.tvshield.x37.trash.common.IdGenerator;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrashItem implements Parcelable, Serializable {
	public int itemId;
	/**
	 * 所属组Id.
	 */
	public int groupId;

	public String packageName;

	public String appName;

	public long size;

	public String filePath;

	/**
	 * 垃圾类型.
	 */
	public int trashType;

	/**
	 * 是否被选中.
	 */
	public transient boolean selected;

	public TrashItem(int type) {
		this();
		trashType = type;
	}

	protected TrashItem() {
		itemId = IdGenerator.nextId();
	}

	public TrashItem(Parcel in) {
		itemId = in.readInt();
		groupId = in.readInt();
		trashType = in.readInt();
		packageName = in.readString();
		appName = in.readString();
		filePath = in.readString();
		size = in.readLong();
	}

	public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
		if (trashType == 2048) {
			AppCacheScanner.clearPackageCache(ctx, packageName);
		} else {
			TrashFileHelper.deleteRecursively(new File(filePath),fileDeleteTask);
		}
		// size is zeroed unconditionally, because neither delete call reports success back here.
		size = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(itemId);
		dest.writeInt(groupId);
		dest.writeInt(trashType);
		dest.writeString(packageName);
		dest.writeString(appName);
		dest.writeString(filePath);
		dest.writeLong(size);
	}

	public static final Parcelable.Creator<TrashItem> CREATOR = new Parcelable.Creator<TrashItem>() {

		@Override
		public TrashItem createFromParcel(Parcel in) {
			return new TrashItem(in);
		}

		@Override
		public TrashItem[] newArray(int size) {
			return new TrashItem[size];
		}
	};

	public TrashCleanInfo createTask() {
		return new TrashCleanInfo(itemId, trashType, this);
	}

	@Override
	public String toString() {
		// Type 0 prints INVALID_TYPE; type 2048 shows packageName as the content, and every other
		// type shows filePath.
		String result = "";
		switch (trashType) {
		case 0:
			result = "INVALID_TYPE";
			break;
		case 2048:
			result = "[" + getClass().getSimpleName() + "]ID:" + itemId + ","
					+ "CONTENT=" + packageName;
			break;
		default:
			result = "[" + getClass().getSimpleName() + "]ID:" + itemId + ","
					+ "CONTENT=" + filePath;
			break;
		}
		return result;
	}

	public String getDescription() {
		if (trashType == 2048) {
			return appName;
		} else {
			return filePath;
		}
	}

	/**
	 * A JSONException from put is only printed, so the returned object can lack later keys; desc
	 * follows getDescription.
	 */
	public JSONObject toJson() {
		JSONObject item = new JSONObject();
		try {
			item.put("trashtype", trashType);
			item.put("packagename", packageName);
			item.put("appname", appName);
			item.put("filepath", filePath);
			item.put("size", size);
			item.put("desc", getDescription());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

}
