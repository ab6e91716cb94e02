/*
 * Caches file and directory sizes under an MD5 of the path and saves the table as a serialized
 * object on external storage. getInstance holds the single instance through a SoftReference, so it
 * may be discarded under memory pressure and rebuilt, reloading from disk in the constructor.
 * getFileSize recomputes a size through TrashFileHelper when there is no entry or when the file's
 * modification time or limit mode has changed, and marks the cache dirty. persistIfDirty then
 * writes the table back.
 */
package com.baidu.tvshield.trash;

import android.os.Environment;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.net.HexDigest;
import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.net.ObjectFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;

public class FileSizeCache {
    private static final boolean DEBUG = EnvConfig.debug;

    private static final String CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + "/TrashOptimizer/space/";
    private static final String CACHE_FILE = CACHE_DIR + ".trash_size_cache_data";

    /**
     * Volatile so the unlocked first check in getInstance sees a fully published reference.
     */
    private static volatile SoftReference<FileSizeCache> instance;

    public static FileSizeCache getInstance() {
        FileSizeCache result;

        if (instance != null) {
            result = instance.get();
            if (result != null) {
                return result;
            }
        }

        // Checked again under the lock because another thread may have created the instance, or
        // the referent may have been cleared, since the first check.
        synchronized (FileSizeCache.class) {
            if (instance != null) {
                result = instance.get();
                if (result != null) {
                    return result;
                }
            }
            result = new FileSizeCache();
            instance = new SoftReference<>(result);

            return result;
        }
    }

    /**
     * Keyed by pathKey's hash of the path, not by the path itself.
     */
    public Hashtable<String, CacheEntry> entries = new Hashtable<>();

    private static class CacheEntry implements Serializable {
        long size;
        long lastModified;
        /**
         * Records whether the size was computed with fileSizeLimit -1, so a size measured under a
         * cap is never returned for an uncapped request, or the reverse.
         */
        boolean unlimited;
        public CacheEntry(long size, long lastModified, boolean unlimited) {
            this.size = size;
            this.lastModified = lastModified;
            this.unlimited = unlimited;
        }
    }

    /**
     * Set false when any entry is added or replaced, and back to true by save.
     */
    private boolean clean = true;

    private FileSizeCache() {
        load();
    }

    public long getFileSize(File file, int timeout, ItemListener listener) {
        // Passes -1 as the limit, which getFileSize treats as unlimited.
        return getFileSize(file, -1, timeout, listener);
    }

    public long getFileSize(File file, long fileSizeLimit, int timeout) {
        return getFileSize(file, fileSizeLimit, timeout, null);
    }

    public long getFileSize(File file, long fileSizeLimit, int timeout, ItemListener listener) {
        if (file == null || !file.exists()) {
            return 0;
        }

        String pathMd5 = pathKey(file.getPath());
        // 1. hit cache
        CacheEntry cacheEntry = entries.get(pathMd5);

        // Only -1 means no limit; any other value, including 0, is passed on to TrashFileHelper as
        // a cap.
        boolean unlimited = (fileSizeLimit == -1);
        long lastModified = file.lastModified();

        // An entry stored with lastModified 1000 and unlimited false is reused only if the file
        // still reports 1000 and the caller again passes a limit other than -1. Otherwise the size
        // is recomputed and overwrites the entry.
        if (cacheEntry == null || lastModified != cacheEntry.lastModified || unlimited != cacheEntry.unlimited) {
            if (clean) {
                clean = false;
            }

            long size = TrashFileHelper.getFileSize(file, fileSizeLimit, timeout, listener);
            entries.put(pathMd5, new CacheEntry(size, lastModified, unlimited));

            if (DEBUG) {
                Logger.logDebug("TrashSizeCache", "GetFileSize[Put] size :" + size + "; path :" + file.getPath() + "; pathMd5=" + pathMd5);
            }

            return size;
        }

        if (DEBUG) {
            Logger.logDebug("TrashSizeCache", "GetFileSize[Origin] size :" + cacheEntry.size + "; path :" + pathMd5 + "; lastModified=" + cacheEntry.lastModified);
        }

        return cacheEntry.size;
    }

    public void persistIfDirty() {
        if (!clean) {
            save();
        }
    }

    private String pathKey(String path) {
        String pathMd5 = HexDigest.md5Utf8(path);
        return pathMd5;
    }

    private synchronized void save() {
        // The flag is reset at the start, before the directory is created or the file written.
        clean = true;

        File file = new File(CACHE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }

        ObjectFileUtils.ObjectFileWriter writer = null;
        ObjectOutputStream out = null;
        File dataFile = new File(CACHE_FILE);
        // The old file is removed before the empty check, so an empty table leaves no file behind
        // and the next load starts empty.
        dataFile.delete();

        if (entries.size() == 0) {
            return;
        }

        try {
            writer = ObjectFileUtils.openWriter(dataFile);
            out = writer.getObjectOutputStream();

            // Wrapped with the current time; load reads back only the data field.
            TimedEntry<Hashtable<String, CacheEntry>> entry = new TimedEntry<>(System.currentTimeMillis(), entries);
            out.writeObject(entry);
            writer.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }

        if (DEBUG) {
            Logger.logDebug("TrashSizeCache", "persist finished");
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        File dataFile = new File(CACHE_FILE);
        if (dataFile.exists()) {
            ObjectInputStream in = null;
            TimedEntry<?> entry = null;

            try {
                in = ObjectFileUtils.openReader(dataFile);
                // Any failure to open or deserialize is caught and leaves entry null, so the cache
                // starts empty.
                entry = (TimedEntry<?>) in.readObject();
            } catch (Exception e) {
                if (DEBUG) {
                    Logger.logWarnWithException("TrashSizeCache", "Exception", e);
                }
            } finally {
                IoUtils.closeQuietly(in);
            }

            if (entry != null) {
                entries.clear();
                try {
                    // Thrown when the stored data is not a Map. The table has already been
                    // cleared, and the file is deleted so later loads do not read it again.
                    entries.putAll((Map<String, CacheEntry>) entry.data);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    // cause the origin trash list is invalid, just delete
                    dataFile.delete();
                }
            }
        }

        if (DEBUG) {
            Logger.logDebug("TrashSizeCache", "recovery finished");
        }
    }
}
