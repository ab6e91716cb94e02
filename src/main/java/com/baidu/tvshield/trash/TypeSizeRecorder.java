/*
 * Keeps running byte totals per trash type code in memory and mirrors them to the preference store
 * inherited from TrashPrefs. restore reloads the non-zero totals for each code in
 * TrashTypes.trashTypes. recordItem adds a scanned item's size, removeItem and setSize adjust
 * totals after deletion, and save writes every total back and empties the map. App trash of types
 * 64 and 128 and APK items of type 8 are split into other codes, and adding and removing use the
 * same split.
 */
package com.baidu.tvshield.trash;

import android.util.SparseArray;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.item.ApkFileItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.AppContextHolder;

class TypeSizeRecorder extends TrashPrefs {

    private static final boolean DEBUG = EnvConfig.debug;

    private static class TypeSize {
        long size;

        TypeSize() {
        }

        TypeSize(long size) {
            this.size = size;
        }
    }

    /**
     * Holds only types restored with a non-zero size or added since; a missing key means no entry,
     * not a total of zero.
     */
    private SparseArray<TypeSize> sizesByType = new SparseArray<>();


    void restore() {
        // Cleared first, so restored values replace the in-memory totals instead of being added to
        // them.
        sizesByType.clear();
        for (int type : TrashTypes.trashTypes) {
            long size = getTrashTypeSizeCache(AppContextHolder.getContext(), type);
            // Zero totals are skipped, so those types stay absent and setSize leaves them
            // unchanged until something is added.
            if (0L != size) {
                sizesByType.put(type, new TypeSize(size));

                if (DEBUG) {
                    Logger.logDebug("TypeSizeRecorder", "recoveryRecorder Type=" + type + ", Size=" + size);
                }
            }
        }
    }

    private void addSize(int type, long size) {
        if (DEBUG) {
            Logger.logDebug("TypeSizeRecorder", "addSize Type=" + type + ", Size=" + size);
        }
        TypeSize typeSize = sizesByType.get(type);
        if (typeSize == null) {
            typeSize = new TypeSize();
            sizesByType.put(type, typeSize);
        }
        // Adds to the total, so recording the same item twice counts its size twice.
        typeSize.size += size;
    }

    void save() {
        int n = sizesByType.size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // Every held total is written, including ones brought down to 0 by removals.
                setTrashTypeSizeCache(AppContextHolder.getContext(), sizesByType.keyAt(i), sizesByType.valueAt(i).size);

                if (DEBUG) {
                    Logger.logDebug("TypeSizeRecorder", "SIZE_OMG: SaveSize:TrashType=" + sizesByType.keyAt(i) + ", Size=" + sizesByType.valueAt(i).size);
                }
            }
            // After this, recordItem starts again from zero unless restore is called first.
            sizesByType.clear();
        }
    }

    void recordItem(TrashItem item) {
        switch (item.trashType) {
            // Items of these types change no total.
            case 0:
            case 4:
            case 8192:
                return;
            case 64:
                // Only an AppTrashItem counts. Its suggest and reserve sizes go to codes 100 and
                // 101; for type 128 they go to 102 and 103.
                if (item instanceof AppTrashItem) {
                    AppTrashItem appTrashItem = (AppTrashItem) item;
                    addSize(100, appTrashItem.getSuggestSize());
                    addSize(101, appTrashItem.getReserveSize());
                }
                return;
            case 128:
                if (item instanceof AppTrashItem) {
                    AppTrashItem appTrashItem = (AppTrashItem) item;
                    addSize(102, appTrashItem.getSuggestSize());
                    addSize(103, appTrashItem.getReserveSize());
                }
                return;
            case 8:
                // Installed APKs are counted under 104 and others stay under 8; type-8 items that
                // are not ApkFileItem are ignored.
                if (item instanceof ApkFileItem) {
                    if (((ApkFileItem) item).installed) {
                        addSize(104, item.size);
                    } else {
                        addSize(8, item.size);
                    }
                }
                return;
            default:
                addSize(item.trashType, item.size);
        }
    }

    // ======= remove item ==========/
    private void subtractSize(int type, long size) {
        // Floors at zero: a total of 300 minus 500 becomes 0, not -200. Absent or already
        // non-positive totals are left as they are.
        TypeSize typeSize = sizesByType.get(type);
        if (typeSize == null) {
            return;
        }

        if (typeSize.size <= 0L) {
            return;
        }

        if (typeSize.size > size) {
            typeSize.size -= size;
        } else {
            typeSize.size = 0;
        }
    }

    /**
     * Only overwrites an existing total; an absent type is not created.
     */
    void setSize(int trashType, long size) {
        TypeSize typeSize = sizesByType.get(trashType);
        if (typeSize != null) {
            typeSize.size = size;
        }
    }

    /**
     * Subtracts the size the caller passes, not item.size, using the same code split as
     * recordItem: suggest items go to 100 or 102, reserve items to 101 or 103, and an item in
     * neither category changes nothing.
     */
    void removeItem(TrashItem item, long size) {
        switch (item.trashType) {
            case 64:
                // Group items of these types are skipped and change no total.
                if (item instanceof AppTrashItemGroup) {
                    return;
                }
                if (item instanceof AppTrashItem) {
                    AppTrashItem appItem = (AppTrashItem) item;
                    if (appItem.isSuggestCategory()) {
                        subtractSize(100, size);
                    } else if (appItem.isReserveCategory()) {
                        subtractSize(101, size);
                    }
                }
                return;
            case 128:
                if (item instanceof AppTrashItemGroup) {
                    return;
                }
                if (item instanceof AppTrashItem) {
                    AppTrashItem appItem = (AppTrashItem) item;
                    if (appItem.isSuggestCategory()) {
                        subtractSize(102, size);
                    } else if (appItem.isReserveCategory()) {
                        subtractSize(103, size);
                    }
                }
                return;
            case 8:
                if (item instanceof ApkFileItem) {
                    if (((ApkFileItem) item).installed) {
                        subtractSize(104, size);
                    } else {
                        subtractSize(8, size);
                    }
                }
                return;
            default:
                // All other types, including 0, 4 and 8192, subtract from their own code, which
                // has no effect unless that code already holds a positive total.
                subtractSize(item.trashType, size);
        }
    }

}
