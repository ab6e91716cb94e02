/*
 * Describes an APK file found during a trash scan, created with trash type 8, and adds a version
 * code, an installed flag, a file type and a path to the base TrashItem fields. writeToParcel
 * appends these four fields after the base fields, and the private Parcel constructor reads them
 * back in the same order, so the two must change together. The icon is held only through a soft
 * reference, and it is neither parcelled nor serialized.
 */
package com.baidu.tvshield.x37.trash.item;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.ref.SoftReference;

public class ApkFileItem extends TrashItem implements Serializable
{
    public int versionCode;
    
    public boolean installed;
    
    public int fileType;
    
    public String apkPath;
    
    private transient SoftReference<Drawable> iconRef;
    
    public ApkFileItem()
    {
        super(8);
    }
    
    public void setIcon(Drawable drawable)
    {
        // A null drawable is ignored, so any earlier icon reference stays in place.
        if (drawable != null)
        {
            iconRef = new SoftReference<Drawable>(drawable);
        }
    }
    
    private ApkFileItem(Parcel in)
    {
        super(in);
        versionCode = in.readInt();
        installed = in.readInt() != 0;
        fileType = in.readInt();
        apkPath = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        
        dest.writeInt(versionCode);
        dest.writeInt(installed ? 1 : 0);
        dest.writeInt(fileType);
        dest.writeString(apkPath);
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    public static final Parcelable.Creator<ApkFileItem> CREATOR = new Creator<ApkFileItem>()
    {
        @Override
        public ApkFileItem createFromParcel(Parcel source)
        {
            return new ApkFileItem(source);
        }
        
        @Override
        public ApkFileItem[] newArray(int size)
        {
            return new ApkFileItem[size];
        }
    };
    
}
