/*
 * Lists user media from the Android MediaStore as trash candidates, one category per step:
 * pictures, then videos, then audio. fetchNext alternates between loading a whole category into
 * pendingItems and handing back one queued item per call, recording each in results. After the
 * last category it saves the results to TrashScanCache and marks the scan finished. Pictures and
 * videos are collapsed into per-folder entries by TrashHelper.groupByFolder before being queued,
 * while audio files are queued one by one.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.util.ArrayMap;

import com.baidu.tvshield.cleanup.trash.TrashHelper;
import com.baidu.tvshield.cleanup.trash.TrashScanCache;
import com.baidu.tvshield.x37.trash.item.MediaTrashItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class MediaStoreScanner extends BaseTrashScanner {
    private static final boolean debug = Config.DEBUG;
    // pictures, videos, audio
    private static final int[] categories = new int[]{
            1024,
            512,
            256,

    };

    private int categoryIndex;
    private LinkedList<TrashItem> pendingItems;
    /**
     * Progress added per category: 100 divided by 3 categories gives 33, clamped to at least 1.
     */
    private int progressStep;

    public MediaStoreScanner(Context context) {
        super(context, new String[]{});
        if (debug) Logger.log("T_SCN.MS", "MediaScanner init");
        categoryIndex = 0;
        progressStep = 100 / categories.length;
        progressStep = progressStep >= 1 ? progressStep : 1;

        // With this false, queryMediaItems keeps only files under external storage.
        hasRootPermission = false;
    }

    @Override
    public TrashItem fetchNext() {
        TrashItem result = null;
        // Queued items are served first, one per call, so a category is fully drained before the
        // next is queried. An empty query result leaves an empty list, and the next call moves on.
        if (null != pendingItems && !pendingItems.isEmpty()) {
            result = pendingItems.poll();
            currentPath = result.filePath;
            if (debug) Logger.log("T_SCN.MS", "item:" + currentPath);
            if (pendingItems.isEmpty()) pendingItems = null;
            addResult(result);
        } else if (categoryIndex < categories.length) {
            // A call that loads a category returns null without reporting an item, so a null
            // result does not mean the scan has ended.
            int category = categories[categoryIndex];
            // videos and pictures are grouped by folder
            switch (category) {
                case 512:
                    pendingItems = queryAndSort(category);
                    break;
                case 256:
                    pendingItems = queryMediaItems(category);
                    break;
                case 1024:
                    pendingItems = queryAndSort(category);
                    break;

            }

            // With a step of 33, progress goes 0, 33, 66, 99. At 99 the guard (99 <= 67) stops
            // further increments, and completion sets 100.
            if (progress <= 100 - progressStep) {
                progress += progressStep;
            }

            categoryIndex++;
        } else {
            // Saves everything reported, per-folder entries included, before marking the scan
            // finished.
            TrashScanCache.saveTrashItems(results);
            state = 2;
            progress = 100;
            if (debug) Logger.log("T_SCN.MS", "MediaScanner finish... state=" + state);
        }
        return result;
    }

    @Override
    public void onStart() {
        if (debug) Logger.log("T_SCN.MS", "MediaScanner onStart... state=" + state);
        if (1 != state) {
            state = 1;
        }
    }

    /**
     * Returns null when the category has no URI or the query raises SQLiteException, and the
     * caller then treats the category as empty. The type argument picks the sort order.
     */
    private Cursor queryMedia(int cate, int type, String[] columns) {
        Cursor cursor = null;
        Uri uri = contentUriFor(cate);
        String order = sortOrderFor(type);
        if (null != uri) {
            try {
                cursor = context.getContentResolver().query(uri, columns, null, null, order);
            } catch (SQLiteException e) {
                Logger.logError("T_SCN.MS", "Sqlite error:", e);
                cursor = null;
            }
        } else {
            if (debug) Logger.log("T_SCN.MS", "null uri, category:" + cate);
        }
        return cursor;
    }

    /**
     * Any type other than 0 to 3 leaves the order null, so the provider's default ordering
     * applies.
     */
    private String sortOrderFor(int type) {
        String order = null;
        switch (type) {
            case 0:
                order = MediaStore.MediaColumns.TITLE + " asc";
                break;
            case 1:
                order = MediaStore.MediaColumns.SIZE + " asc";
                break;
            case 2:
                order = MediaStore.MediaColumns.DATE_MODIFIED + " desc";
                break;
            case 3:
                order = MediaStore.MediaColumns.MIME_TYPE + " asc, " + MediaStore.MediaColumns.TITLE + " asc";
                break;
        }
        return order;
    }

    /**
     * Only the three known categories map to external-volume content URIs; anything else gives
     * null.
     */
    private Uri contentUriFor(int category) {
        Uri uri = null;
        switch (category) {
            case 1024:
                uri = Images.Media.getContentUri("external");
                break;
            case 512:
                uri = Video.Media.getContentUri("external");
                break;
            case 256:
                uri = Audio.Media.getContentUri("external");
                break;
        }
        return uri;
    }

    /**
     * Audio and video add duration and album columns, plus artist for audio and date taken for
     * video. Every other category, pictures included, gets the base columns only.
     */
    private String[] columnsFor(int category) {
        String[] cols;
        switch (category) {
            case 256:
                cols = new String[]{Media._ID, Media.DATA, Media.TITLE, Media.SIZE, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DURATION, Audio.AudioColumns.ARTIST, Audio.AudioColumns.ALBUM};
                break;
            case 512:
                cols = new String[]{Media._ID, Media.DATA, Video.Media.DISPLAY_NAME, Media.SIZE, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DURATION, Video.VideoColumns.ALBUM, MediaStore.Images.Media.DATE_TAKEN};
                break;
            default:
                cols = new String[]{Media._ID, Media.DATA, Media.TITLE, Media.SIZE, Media.DATE_ADDED, Media.DATE_MODIFIED};
                break;
        }
        if (debug) Logger.log("T_SCN.MS", "Columns:" + Arrays.toString(cols));
        return cols;
    }

    /**
     * Queries sorted by size ascending and builds one MediaTrashItem per row that passes the
     * storage filter. It returns an empty list, not null, when the query fails.
     */
    private LinkedList<TrashItem> queryMediaItems(int category) {
        LinkedList<TrashItem> list = new LinkedList<>();
        Cursor cursor = queryMedia(category, 1, columnsFor(category));
        if (null != cursor) {
            // getColumnIndex gives -1 for a column not in the projection, so these indices rely on
            // columnsFor including each column that is read below.
            int colForData = cursor.getColumnIndex(Media.DATA);
            int colForSize = cursor.getColumnIndex(Media.SIZE);
            int colForTitle = cursor.getColumnIndex(Media.TITLE);
            int colForRecentDate = cursor.getColumnIndex(Media.DATE_MODIFIED);
            int colForDateAdded = cursor.getColumnIndex(Media.DATE_ADDED);

            while (cursor.moveToNext()) {
                String path = cursor.getString(colForData);

                boolean isFromPrimaryStorage = TrashHelper.isUnderExternalStorage(path);
                if (debug) Logger.logWarn("T_SCN.MS", "getMediaListByType --> isFromPrimaryStorage: " + isFromPrimaryStorage + ", mHasRootPermission: " + hasRootPermission);

                //已获取root权限时展示所有，未获取root权限时展示非系统路径下
                if (!hasRootPermission && !isFromPrimaryStorage) {
                    continue;
                }
                MediaTrashItem item = new MediaTrashItem(category);
                item.filePath = path;
                item.size = cursor.getLong(colForSize);
                item.dateModified = cursor.getLong(colForRecentDate);
                if (category == 512) {
                    item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                    // For videos, dateModified becomes the larger of the modified and taken values
                    // as read from the cursor.
                    long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                    if (time > item.dateModified) {
                        item.dateModified = time;
                    }

                    try {
                        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                        item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.ALBUM));
                    } catch (IllegalArgumentException e) {
                        item.album = "";
                        e.printStackTrace();
                    }

                } else {
                    item.title = cursor.getString(colForTitle);
                }
                item.dateAdded = cursor.getLong(colForDateAdded);
                if (category == 256) {
                    try {
                        item.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                        // The artist column is stored in the item's mimeType field, and the debug
                        // log below prints it as author.
                        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                        item.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
                    } catch (IllegalArgumentException e) {
                        item.mimeType = "";
                        item.album = "";
                        e.printStackTrace();
                    }
                }

                list.add(item);
                if (debug)
                    Logger.log("T_SCN.MS", "path" + item.filePath + " title:" + item.title + " author:" + item.mimeType + " album:" + item.album);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Folds the rows of a category into folder entries through TrashHelper.groupByFolder, then
     * sorts them by id ascending with priorityComparator.
     */
    private LinkedList<TrashItem> queryAndSort(int category) {
        LinkedList<TrashItem> list = new LinkedList<TrashItem>();
        ArrayMap<String, MediaTrashItem> map =
                TrashHelper.groupByFolder(category, queryMediaItems(category));
        list.addAll(map.values());
        Collections.sort(list, priorityComparator);
        return list;
    }

    private boolean hasRootPermission;

    private Comparator<TrashItem> priorityComparator = new Comparator<TrashItem>() {
        @Override
        public int compare(TrashItem lhs, TrashItem rhs) {
            return comparePriority(lhs, rhs);
        }

        int comparePriority(TrashItem l, TrashItem r) {
            return l.id > r.id ? 1 : l.id < r.id ? -1 : 0;
        }
    };

}
