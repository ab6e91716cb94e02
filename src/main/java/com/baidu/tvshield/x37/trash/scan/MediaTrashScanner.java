/*
 * Scans the device media library for images, video and audio and reports them one item per
 * nextItem call. Each call either hands out the next queued item, or loads the next category into
 * the queue, or, once all three categories are done, caches the collected items and marks the scan
 * finished. Audio is reported as individual file items. Images and video are first grouped into
 * folder items and sorted by itemId. All data comes from MediaStore queries on external storage,
 * ordered by size ascending.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.trash.TrashUtils;
import com.baidu.tvshield.x37.trash.item.MediaFolderItem;
import com.baidu.tvshield.x37.trash.net.ArrayMap;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class MediaTrashScanner extends TrashScanner {
    private static final boolean debug = EnvConfig.debug;

    // 1024: images, 512: video, 256: audio
    private static final int[] categories = new int[] {
            1024, 512, 256
    };
    private int categoryIndex;
    private LinkedList<TrashItem> pendingItems;
    /**
     * Orders items ascending by itemId, using comparisons rather than subtraction so that large
     * values cannot overflow.
     */
    private Comparator<TrashItem> comparator = new Comparator<TrashItem>() {
        @Override
        public int compare(TrashItem lhs, TrashItem rhs) {
            return (lhs.itemId > rhs.itemId) ? 1 : ((lhs.itemId < rhs.itemId) ? -1 : 0);
        }
    };

    /**
     * This flag stays false in this class, so queryMediaItems keeps only paths on primary external
     * storage.
     */
    private boolean hasRootPermission;
    private int categoryStep;

    public MediaTrashScanner(Context context) {
        super(context, new String[0]);
        if(debug) {
            Logger.logDebug("T_SCN.MS", "MediaScanner init");
        }
        this.categoryIndex = 0;
        // 100/3 gives 33 per category. The floor of 1 only matters with more than 100 categories.
        this.categoryStep = 100 / categories.length;
        if (this.categoryStep < 1) this.categoryStep = 1;
        this.hasRootPermission = false;
    }

    @Override
    public TrashItem nextItem() {
        // Draining the queue comes first. The queue is set to null once it is empty, so the next
        // call moves on to the next category.
        if (null != this.pendingItems && !this.pendingItems.isEmpty()) {
            TrashItem item = this.pendingItems.poll();
            this.currentPath = item.filePath;
            if(debug) {
                Logger.logDebug("T_SCN.MS", "item:" + this.currentPath);
            }
            if (this.pendingItems.isEmpty()) {
                this.pendingItems = null;
            }
            super.addItem(item);
            return item;
        } else if (this.categoryIndex < categories.length) {
            // Audio (256) keeps one item per file, while images and video go through scanCategory
            // to become folder items. The call that loads a category returns null even when items
            // were queued.
            int category = categories[this.categoryIndex];
            switch (category) {
                case 256:
                    this.pendingItems = this.queryMediaItems(category);
                    break;
                case 512:
                case 1024:
                    this.pendingItems = this.scanCategory(category);
                    break;
                default:
                    break;
            }
            // With a step of 33, progress goes 0, 33, 66, 99, and the final branch sets 100. The
            // check keeps progress from passing 100.
            if (this.progress <= 100 - this.categoryStep) {
                this.progress += this.categoryStep;
            }
            this.categoryIndex++; // proceed
        } else {
            // Reached only on the call after the last category has been loaded and drained, so
            // every item has already gone through addItem.
            TrashScanCache.cacheScanResult(this.items);
            this.state = 2;
            this.progress = 100;
            if(debug) {
                Logger.logDebug("T_SCN.MS", "MediaScanner finish... state=" + this.state);
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        if(debug) {
            Logger.logDebug("T_SCN.MS", "MediaScanner onStart... state=" + this.state);
        }
        if (this.state != 1) {
            this.state = 1;
        }
    }

    /**
     * Returns null for an unknown category or when the query throws SQLiteException.
     * ContentResolver.query may itself return null, and other exceptions propagate.
     */
    private Cursor queryMedia(int category, int dataId, String[] columns) {
        Uri contentUri = getContentUri(category);
        String sortOrder = getSortOrder(dataId);
        if (contentUri == null) {
            if(debug) {
                Logger.logDebug("T_SCN.MS", "null uri, category:" + category);
            }
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, columns, null, null, sortOrder);
        } catch (SQLiteException e) {
            Logger.logErrorWithException("T_SCN.MS", "Sqlite error:", e);
        }
        return cursor;
    }

    private Uri getContentUri(int category) {
        Uri contentUri = null;
        switch (category) {
            case 256:
                contentUri = MediaStore.Audio.Media.getContentUri("external");
                break;
            case 512:
                contentUri = MediaStore.Video.Media.getContentUri("external");
                break;
            case 1024:
                contentUri = MediaStore.Images.Media.getContentUri("external");
                break;
            default:
                break;
        }
        return contentUri;
    }

    /**
     * Each list holds every column that queryMediaItems reads for that category. Images (1024) use
     * the default set.
     */
    private String[] getColumns(int category) {
        String[] columns;
        switch (category) {
            case 256:
                columns = new String[] {
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM
                };
                break;
            case 512:
                columns = new String[] {
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.ALBUM,
                        MediaStore.Images.ImageColumns.DATE_TAKEN
                };
                break;
            default:
                columns = new String[] {
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_MODIFIED
                };
                break;
        }
        if(debug) {
            Logger.logDebug("T_SCN.MS", "Columns:" + Arrays.toString(columns));
        }
        return columns;
    }

    /**
     * Builds one MediaTrashItem per cursor row, skipping rows whose DATA path is not on primary
     * external storage. The cursor is closed after the loop, and a null cursor yields an empty
     * list.
     */
    private LinkedList<TrashItem> queryMediaItems(int category) {
        LinkedList<TrashItem> list = new LinkedList<TrashItem>();
        Cursor cursor = queryMedia(category, 1, getColumns(category));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String file = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                boolean isFromPrimaryStorage = TrashUtils.isExternalStoragePath(file);
                if(debug) {
                    Logger.logInfo("T_SCN.MS", "getMediaListByType --> isFromPrimaryStorage: " + isFromPrimaryStorage +
                            ", mHasRootPermission: " + hasRootPermission);
                }
                if(this.hasRootPermission || isFromPrimaryStorage) {
                    MediaTrashItem item = new MediaTrashItem(category);
                    item.filePath = file;
                    item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    // fileSize is filled from DATE_MODIFIED. For video it is raised to DATE_TAKEN
                    // when that value is later.
                    item.fileSize = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    if (category == 512) {
                        // Video uses DISPLAY_NAME as path; the other categories use TITLE.
                        item.path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                        long dateTaken = cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                        if (dateTaken > item.fileSize) {
                            item.fileSize = dateTaken;
                        }

                        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor
                        // lacks a column. title then falls back to empty and the item is still
                        // added.
                        try {
                            item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                            item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.ALBUM));
                        } catch (IllegalArgumentException e) {
                            item.title = "";
                            e.printStackTrace();
                        }

                    } else {
                        item.path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.TITLE));
                    }

                    item.dateAdded = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
                    if (category == 256) {
                        try {
                            // For audio, mimeType holds ARTIST and title holds ALBUM. Both fall
                            // back to empty if a column is missing.
                            item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                            item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                            item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
                        } catch (IllegalArgumentException e) {
                            item.mimeType = "";
                            item.title = "";
                            e.printStackTrace();
                        }
                    }
                    list.add(item);
                    if(debug) {
                        Logger.logDebug("T_SCN.MS", "path" + item.filePath + " title:" + item.path + " author:"
                                + item.mimeType + " album:" + item.title);
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    private LinkedList<TrashItem> scanCategory(int category) {
        // Turns the per-file list into folder items. The result is then sorted by itemId, so the
        // output order does not depend on the map's iteration order.
        ArrayMap<String, MediaFolderItem> entries = TrashUtils.groupMediaByFolder(category,
                this.queryMediaItems(category));
        LinkedList<TrashItem> result = new LinkedList<TrashItem>(entries.values());
        Collections.sort(result, this.comparator);
        return result;
    }

    /**
     * Maps a sort type to an ORDER BY clause. queryMedia passes 1, which gives size ascending.
     * Unknown types give null, which leaves the order to the provider.
     */
    private String getSortOrder(int sortType) {
        String sortOrder = null;
        switch (sortType) {
            case 0:
                sortOrder = MediaStore.MediaColumns.TITLE + " asc";
                break;
            case 1:
                sortOrder = MediaStore.MediaColumns.SIZE + " asc";
                break;
            case 2:
                sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
                break;
            case 3:
                sortOrder = MediaStore.Audio.AudioColumns.MIME_TYPE + " asc, "
                        + MediaStore.MediaColumns.TITLE + " asc";
                break;
            default:
                break;
        }
        return sortOrder;
    }
}
