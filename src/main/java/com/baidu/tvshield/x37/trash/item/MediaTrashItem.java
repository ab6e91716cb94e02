/*
 * Represents one audio, image or video file to remove, selected by trash type 256, 1024 or 512.
 * clean sends type 128 to the base recursive delete; for the media types it removes the MediaStore
 * row whose data column equals filePath and then deletes the file itself. The path, date added,
 * size, MIME type, title and duration are parcelled after the base fields in a fixed order.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.io.Serializable;

public class MediaTrashItem extends TrashItem implements Serializable{
	private static final boolean DEBUG = EnvConfig.debug; // 开发调试开关
	
	public String path;
	public long dateAdded;
	public long fileSize;
	public String mimeType;
	public String title;
	public long duration;

	public MediaTrashItem(int type) {
		super(type);
	}

	private MediaTrashItem(Parcel in) {
		super(in);
		path = in.readString();
		dateAdded = in.readLong();
		fileSize = in.readLong();
		mimeType = in.readString();
		title = in.readString();
		duration = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(path);
		dest.writeLong(dateAdded);
		dest.writeLong(fileSize);
		dest.writeString(mimeType);
		dest.writeString(title);
		dest.writeLong(duration);
	}

	public static final Parcelable.Creator<MediaTrashItem> CREATOR = new Parcelable.Creator<MediaTrashItem>() {

		@Override
		public MediaTrashItem createFromParcel(Parcel source) {
			return new MediaTrashItem(source);
		}

		@Override
		public MediaTrashItem[] newArray(int size) {
			return new MediaTrashItem[size];
		}
	};

	/**
	 * Deletes the file only if it still exists. The result of File.delete is logged only when
	 * DEBUG is set and is otherwise ignored, so a failed delete produces no error.
	 */
	private void deleteFile(String path){
		if (DEBUG) {
			Logger.logDebug("MediaFileHelper", "verifyDelete:" + path);
		}
		File file = new File(path);
		if (file.exists()) {
			boolean deleted = file.delete();
			if (DEBUG) {
				Logger.logDebug("MediaFileHelper", "verifyDelete:File Existed, delete result=" + deleted);
			}
		}
	}
	
	@Override
	public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
		// Only type 128 goes through the base clean, which also resets size to 0; the media
		// branches below leave size unchanged.
		if(128 == trashType){
			super.clean(ctx, fileDeleteTask);
			return;
		}
		
		// A null or empty filePath returns here, before any MediaStore delete is attempted.
		String buffer = filePath;
		if (TextUtils.isEmpty(buffer)) {
			return;
		}
		
		// Any type other than the three media types gets a null uri and matches no case below, so
		// nothing is deleted.
		int mTarget = trashType;
        Uri uri = getContentUri(mTarget);
        if (DEBUG) {
            Logger.logDebug("MediaFileHelper", "uri=" + uri);
            Logger.logDebug("MediaFileHelper", "TrashType=" + mTarget + ", remove path=" + buffer);
        }

        switch (mTarget) {
            case 256:
            	// Removes the MediaStore row whose DATA column equals filePath first, and the file
            	// on disk second; the path field is not consulted.
            	ctx.getContentResolver().delete(uri, MediaStore.Audio.Media.DATA + "=?", new String[]{buffer});
                deleteFile(buffer);
                break;
            case 1024:
            	ctx.getContentResolver().delete(uri, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{buffer});
                deleteFile(buffer);
                break;
            case 512:
            	ctx.getContentResolver().delete(uri, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{buffer});
                deleteFile(buffer);
                break;
        }
	}
	
    /**
     * 根据文件类型，获取uri
     */
    private Uri getContentUri(int trashType) {
        // Every media kind is looked up on the external volume; any other type returns null.
        Uri uri = null;
        switch (trashType) {
            case 256:
                uri = MediaStore.Audio.Media.getContentUri("external");
                break;
            case 1024:
                uri = MediaStore.Images.Media.getContentUri("external");
                break;
            case 512:
                uri = MediaStore.Video.Media.getContentUri("external");
                break;
        }
        return uri;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
}
