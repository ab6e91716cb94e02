/*
 * Groups AppTrashItem children under one app entry that is itself an AppTrashItem, keeping a
 * running size total as children or whole groups are added. Suggest and reserve sizes are
 * recomputed by summing the children, and the per-item category checks throw. clean does nothing
 * at group level, so each child has to be cleaned on its own. Children are parcelled as a typed
 * list after the inherited fields; groupInfo is transient and is not parcelled.
 */
package com.baidu.tvshield.x37.trash.item;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.tvshield.trash.SizeListener;
import com.baidu.tvshield.trash.TrashFileHelper.DeleteTask;
import com.baidu.tvshield.x37.trash.database.AppInfoTable.AppInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppTrashItemGroup extends AppTrashItem {

	public CopyOnWriteArrayList<AppTrashItem> items;
	public transient AppInfo groupInfo;

	public AppTrashItemGroup(int type) {
		super(type);
		items = new CopyOnWriteArrayList<AppTrashItem>();
	}

	/**
	 * Every child is rebuilt through AppTrashItem.CREATOR, so each one comes back as an
	 * AppTrashItem instance.
	 */
	private AppTrashItemGroup(Parcel in) {
		super(in);
		items = new CopyOnWriteArrayList<AppTrashItem>();
		in.readTypedList(items, AppTrashItem.CREATOR);
	}

	/**
	 * gi must be non-null, because its id becomes groupId.
	 */
	public AppTrashItemGroup(String pkg, Context context, AppInfo gi) {
		super(pkg, context);
		items = new CopyOnWriteArrayList<AppTrashItem>();
		groupInfo = gi;
		groupId = gi.id;
	}

	/**
	 * Size and pendingSize grow only when addAll reports that the list changed, so merging an
	 * empty group adds nothing.
	 */
	public void addGroup(AppTrashItemGroup group) {
		if (items.addAll(group.items)) {
			size += group.size;
			pendingSize += group.pendingSize;
		}
	}

	public void addItem(AppTrashItem item) {
		items.add(item);
		size += item.size;
	}

	@Override
	public long getSuggestSize() {
		long result = 0;
		for (AppTrashItem item : items) {
			result += item.getSuggestSize();
		}

		return result;
	}

	@Override
	public long getReserveSize() {
		long result = 0;
		for (AppTrashItem item : items) {
			result += item.getReserveSize();
		}

		return result;
	}

	@Override
	public boolean isSuggestCategory() {
		throw new RuntimeException(
				"Prohibit call this method 'isSuggestCategory' by AppTrashItemGroup!");
	}

	@Override
	public boolean isReserveCategory() {
		throw new RuntimeException(
				"Prohibit call this method 'isReserveCategory' by AppTrashItemGroup!");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<AppTrashItemGroup> CREATOR = new Parcelable.Creator<AppTrashItemGroup>() {

		@Override
		public AppTrashItemGroup createFromParcel(Parcel source) {
			return new AppTrashItemGroup(source);
		}

		@Override
		public AppTrashItemGroup[] newArray(int size) {
			return new AppTrashItemGroup[size];
		}
	};

	@Override
	public String toString() {
		return "[" + getClass().getName() + "]" + super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void clean(Context ctx,
			DeleteTask<? extends SizeListener> fileDeleteTask) {
	}
}
