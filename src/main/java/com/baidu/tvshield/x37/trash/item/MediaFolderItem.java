/*
 * Holds a media folder path and the MediaTrashItem entries inside it, and parcels both after the
 * base fields. clean is overridden to do nothing, so cleaning this item deletes no files and
 * leaves size as it is; each entry must be cleaned on its own.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaFolderItem extends TrashItem implements Serializable {
	public String folderPath;

	public ArrayList<MediaTrashItem> mediaItems;

	public MediaFolderItem(int type) {
		super(type);
		mediaItems = new ArrayList<MediaTrashItem>();
	}

	private MediaFolderItem(Parcel in) {
		super(in);
		folderPath = in.readString();
		// readArrayList rebuilds the list using this class's loader and returns null when a null
		// list was written; that case is replaced with an empty list, so mediaItems is not left
		// null.
		mediaItems = in.readArrayList(MediaFolderItem.class.getClassLoader());
		if (mediaItems == null) {
			mediaItems = new ArrayList<MediaTrashItem>();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(folderPath);
		dest.writeList(mediaItems);
	}

	public static final Parcelable.Creator<MediaFolderItem> CREATOR = new Parcelable.Creator<MediaFolderItem>() {

		@Override
		public MediaFolderItem createFromParcel(Parcel source) {
			return new MediaFolderItem(source);
		}

		@Override
		public MediaFolderItem[] newArray(int size) {
			return new MediaFolderItem[size];
		}
	};

	@Override
	public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
