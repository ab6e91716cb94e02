/*
 * Caches computed file and directory sizes, keyed by an MD5 of the path, so unchanged paths are
 * not measured again, and keeps the cache across runs in a serialized file. A lookup is a hit only
 * when the file's lastModified time and the bounded or unbounded mode both match the stored entry.
 * Otherwise TrashCleanGuard computes the size, the new entry replaces the old one, and the cache
 * is marked dirty. saveIfChanged writes the whole table only when something changed. The single
 * instance is held through a SoftReference, so after the garbage collector clears it, getInstance
 * builds a new one that reloads the table from disk.
 */
package com.baidu.tvshield.cleanup.trash;

import android.os.Environment;

import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;
import com.baidu.tvshield.x37.trash.common.IoUtils;
import com.baidu.tvshield.x37.trash.common.ObjectStreams;
import com.baidu.tvshield.x37.trash.common.PathHasher;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class TrashSizeCache {
	private static final boolean debug = Config.DEBUG;
	private static volatile SoftReference<TrashSizeCache> instance;

	private TrashSizeCache() {
		restore();
	}

	/**
	 * Checks first without locking, then again inside the lock, so two threads racing past a
	 * cleared reference create only one new instance.
	 */
	public static TrashSizeCache getInstance() {
		TrashSizeCache ref = null;
		if (instance != null) {
			ref = instance.get();
			if (ref != null)
				return ref;
		}

		synchronized (TrashSizeCache.class) {
			if (instance != null) {
				ref = instance.get();
				if (ref != null)
					return ref;
			}
			ref = new TrashSizeCache();
			instance = new SoftReference<TrashSizeCache>(ref);
			return ref;
		}
	}

	public Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();
	private boolean upToDate = true;

	public long getFileSize(File file, int trashType, ScanListener listener) {
		return getFileSize(file, -1L, trashType, listener);
	}

	public long getFileSize(File file, long upperbound, int trashType) {
		return getFileSize(file, upperbound, trashType, null);
	}

	/**
	 * A missing or null file returns 0 and is not cached. An entry computed with upperbound -1 is
	 * not reused for a bounded call such as upperbound 1000, because the unbounded flags differ,
	 * so the size is recomputed and the entry is overwritten.
	 */
	public long getFileSize(File file, long upperbound, int trashType,
			ScanListener listener) {
		long result = 0;
		if (file != null && file.exists()) {
			final String path = file.getPath();
			final String pathKey = getPathKey(path);
			CacheEntry cacheEntry = entries.get(pathKey);
			// an upper bound of -1 means the size was computed without a limit
			boolean isUnbounded = upperbound == -1L;
			long lastModified = file.lastModified();
			if (cacheEntry != null
					&& lastModified == cacheEntry.lastModified
					&& isUnbounded == cacheEntry.unbounded) {
				if (debug) {
					Logger.debug("TrashSizeCache",
							"GetFileSize[Origin] size :" + cacheEntry.size + "; path :"
									+ pathKey + "; lastModified="
									+ cacheEntry.lastModified);
				}
				result = cacheEntry.size;
			} else {
				// Any miss marks the table dirty, even when the recomputed size equals the old
				// one.
				if (upToDate)
					upToDate = false;

				result = TrashCleanGuard.getFileSize(file,
						upperbound, trashType, listener);
				cacheEntry = new CacheEntry(result, lastModified, isUnbounded);
				entries.put(pathKey, cacheEntry);
				if (debug) {
					Logger.debug("TrashSizeCache",
							"GetFileSize[Put] size :" + result + "; path :"
									+ path + "; pathMd5=" + pathKey);
				}
			}
		}
		return result;
	}

	public void saveIfChanged() {
		if (!upToDate) {
			persist();
		}
	}

	private String getPathKey(String filePath) {
		return PathHasher.md5(filePath);
	}

	private static class CacheEntry implements Serializable {
		long size;
		long lastModified;
		boolean unbounded;

		public CacheEntry(long size, long lastModified, boolean unbounded) {
			super();
			this.size = size;
			this.lastModified = lastModified;
			this.unbounded = unbounded;
		}
	}

	private static final String cacheDir = Environment
			.getExternalStorageDirectory().getPath()
			+ "/TrashOptimizer/space/";
	private static final String cacheFile = cacheDir + ".trash_size_cache_data";

	/**
	 * upToDate is reset before writing, so a failed write is not retried by saveIfChanged until
	 * another miss happens.
	 */
	private synchronized void persist() {
		upToDate = true;

		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File cache = new File(cacheFile);
		// The old file is deleted first, so an empty table leaves no cache file at all.
		cache.delete();
		ObjectOutputStream os = null;
		if (entries.size() == 0) {
			return;
		}
		try {
			ObjectStreams.Output dos = ObjectStreams.openOutput(cache);
			os = dos.getStream();
			// Wraps the table with the current time in a TimedMap; restore reads only its data
			// field back.
			TimedMap<Hashtable<String, CacheEntry>> persistentData = new TimedMap<Hashtable<String, CacheEntry>>(
					System.currentTimeMillis(), entries);
			os.writeObject(persistentData);
			dos.finish();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(os);
		}
		if (debug) {
			Logger.debug("TrashSizeCache", "persist finished");
		}

	}

	@SuppressWarnings("unchecked")
	private synchronized void restore() {
		File cache = new File(cacheFile);
		if (cache.exists()) {
			TimedMap<Hashtable<String, CacheEntry>> fromFile = null;
			ObjectInputStream ois = null;
			try {
				ois = ObjectStreams.openInput(cache);
				fromFile = (TimedMap<Hashtable<String, CacheEntry>>) ois
						.readObject();
			} catch (Exception e) {
				if (debug) {
					Logger.debug("TrashSizeCache",
							"Exception", e);
				}
			} finally {
				IoUtils.closeQuietly(ois);
			}
			if (fromFile != null) {
				entries.clear();
				try {
					entries.putAll(fromFile.data);
				} catch (ClassCastException e) {
					e.printStackTrace();
					cache.delete();
				}
			}
		}
		if (debug) {
			Logger.debug("TrashSizeCache", "recovery finished");
		}
	}

}
