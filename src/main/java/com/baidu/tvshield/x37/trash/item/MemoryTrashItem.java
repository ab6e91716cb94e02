/*
 * Represents a running app's memory to free, created with trash type 4096. Cleaning builds a
 * ProcessInfo holding only this item's packageName and passes it to the ProcessCleaner singleton
 * with a null second argument; size is not reset. Parcelling adds nothing beyond the base fields.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;
import com.baidu.tvshield.x37.trash.process.ProcessCleaner;
import com.baidu.tvshield.x37.trash.process.ProcessInfo;

import java.io.Serializable;

public class MemoryTrashItem extends TrashItem implements Serializable {
    public MemoryTrashItem() {
        super(4096);
    }

    /**
     * There are no extra fields, so the base Parcel constructor reads everything.
     */
    private MemoryTrashItem(Parcel in) {
        super(in);
    }

    @Override
    public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
        ProcessInfo info = new ProcessInfo();
        info.packageName = packageName;
        ProcessCleaner.getInstance(ctx).cleanProcess(info, null);
    }

    public static final Parcelable.Creator<MemoryTrashItem> CREATOR = new Parcelable.Creator<MemoryTrashItem>() {

        @Override
        public MemoryTrashItem createFromParcel(Parcel source) {
            return new MemoryTrashItem(source);
        }

        @Override
        public MemoryTrashItem[] newArray(int size) {
            return new MemoryTrashItem[size];
        }
    };

}
