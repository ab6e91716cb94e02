/*
 * Records a large file found by a scan, created with trash type 16, and carries a path, a name, a
 * type and a second selection flag. Unlike the transient base selected flag, selected2 is
 * parcelled as 1 or 0. The Parcel constructor reads the four fields in the same order that
 * writeToParcel writes them.
 */
package com.baidu.tvshield.x37.trash.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LargeFileItem extends TrashItem implements Serializable {

	public String path;
    public String name;
    public int type;
    public boolean selected2;

    public LargeFileItem() {
        super(16);
        this.selected2 = false;
    }

    private LargeFileItem(Parcel in) {
        super(in);
        path = in.readString();
        name = in.readString();
        type = in.readInt();
        this.selected2 = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(this.selected2 ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LargeFileItem> CREATOR = new Creator<LargeFileItem>() {

        @Override
        public LargeFileItem createFromParcel(Parcel source) {
            return new LargeFileItem(source);
        }

        @Override
        public LargeFileItem[] newArray(int size) {
            return new LargeFileItem[size];
        }
    };

}
