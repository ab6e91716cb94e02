/*
 * Measures and deletes files under a directory tree by depth-first recursion, with each public
 * method creating a FileStats batch that its private recursive helper fills. The helpers report
 * progress to an ItemListener or to a DeleteTask's SizeListener every 200 files and then reset the
 * batch. The public method then flushes any remainder, so callers receive sizes in chunks rather
 * than as one total. Every walk stops descending past depth 10, and the deletion walks check a
 * DeleteTask's cancel flag at each entry.
 */
package com.baidu.tvshield.trash;

import android.os.SystemClock;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.net.IoUtils;

import java.io.File;
import java.util.Calendar;

public class TrashFileHelper {

	private static final boolean DEBUG = EnvConfig.debug;

	/**
	 * Wraps a SizeListener with a cancel flag. The flag is volatile so that cancel() called from
	 * another thread is seen by a running delete walk, which stops at the next entry it visits
	 * without undoing earlier deletes.
	 */
	public static class DeleteTask<T extends SizeListener> {

		private volatile boolean cancelled;
		public T callback;

		public DeleteTask(T callback) {
			this.callback = callback;
		}

		public void cancel() {
			this.cancelled = true;
		}
	}

	/* files seen and their size since the last callback */
	private static class FileStats {

		public int count = 0;
		public long totalSize = 0;

		public FileStats(int count, long totalSize) {
			this.count = count;
			this.totalSize = totalSize;
		}
	}

	/* return total file size under dir, if timeout, estimate it from the entries already counted. */
	static long getFileSize(final File dir, long startMillis, int groupType, ItemListener listener) {
		// Only the listener path uses startMillis, groupType and the depth limit; without a
		// listener the whole size comes from IoUtils.getFileSize.
		if (listener != null) {
			FileStats stats = new FileStats(0, 0);
			long result = getFileSizeInner(dir, stats, startMillis, groupType, listener, 0);
			// Flushes the last partial batch of fewer than 200 files that the helper has not yet
			// reported.
			if (stats.count > 0) {
				listener.onItemDetail(0, dir.getAbsolutePath(), stats.totalSize, groupType);
			}
			return result;
		} else {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "FileHelper.getFileSize");
			return IoUtils.getFileSize(dir);
		}
	}

	private static long getFileSizeInner(File dir, FileStats stats, long startMillis, int groupType, ItemListener listener, int dirDepth) {

		// The root is depth 0, so entries nested more than 10 levels below it add 0 to the total.
		if (dirDepth > 10) {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "dirDepth reach 10 when getFileSizeInner, skip it.");
			return 0;
		}

		long size = 0;
		if (dir.isDirectory()) {
			final String[] entries = dir.list();
			if (null == entries) {
				return 0;
			}
			final String parentPath = dir.getPath();
			for (int i = 0, len = entries.length; i < len; i++) {
				// A startMillis of -1 turns the 2000 ms limit off. Once the limit is exceeded,
				// this level returns an estimate and its parent hits the same check on its next
				// entry, so the cutoff cascades up to the root.
				if (-1 != startMillis && SystemClock.elapsedRealtime() - startMillis > 2000L) {
					// long time is used, return directly
					long count = Math.round((double) size / (i + 1) * len);
					return count;
				}
				size += getFileSizeInner(new File(parentPath, entries[i]), stats, startMillis, groupType, listener, dirDepth + 1);
			}
		} else {
			if (dir.isFile()) {
				size = dir.length();
				stats.count++;
				stats.totalSize += size;
				// Every 200 files the batch is sent and reset, so the listener sees per-batch sums
				// rather than a running total.
				if (stats.count >= 200) {
					listener.onItemDetail(0, dir.getAbsolutePath(), stats.totalSize, groupType);// notify upper
					stats.count = 0;
					stats.totalSize = 0;
				}
			}
		}
		return size;
	}

	/**
	 * Sums only files whose last-modified age is at least item.subType days, walking from
	 * item.filePath. The listener may be null, in which case no progress is reported.
	 */
	public static long getItemSize(AppTrashItem item, ItemListener listener) {
		File folder = new File(item.filePath);
		FileStats stats = new FileStats(0, 0);
		long result = getItemSizeInner(folder, stats, item, listener, 0);
		if (null != listener && stats.count > 0) {
			listener.onItemDetail(0, folder.getAbsolutePath(), stats.totalSize, item.groupType);
		}
		return result;
	}

	private static long getItemSizeInner(File dir, FileStats stats, AppTrashItem item, ItemListener listener, int dirDepth) {

		if (dirDepth > 10) {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "dirDepth reach 10 when getFileSizeInner, skip it.");
			return 0;
		}

		long size = 0;
		if (dir.isDirectory()) {
			File[] entries = dir.listFiles();
			if (null == entries) {
				return size;
			}
			for (File entry : entries) {
				size += getItemSizeInner(entry, stats, item, listener, dirDepth + 1);
			}
		} else {
			if (dir.isFile()) {
				long currTime = Calendar.getInstance().getTimeInMillis();
				long deltaTime = currTime - dir.lastModified();
				// count grows for every file, old or not, so batches flush every 200 files seen
				// while totalSize holds only the counted sizes.
				stats.count++;
				// only files older than the item's number of days are counted
				if (deltaTime >= item.subType * 86400000L) {
					size = dir.length();
					stats.totalSize += size;
				}
				if (null != listener && stats.count >= 200) {
					listener.onItemDetail(0, dir.getAbsolutePath(), stats.totalSize, item.groupType);// notify upper
					stats.count = 0;
					stats.totalSize = 0;
				}
			}
		}
		return size;
	}

	/**
	 * Deletes files whose age is at least the given number of days and leaves directories in
	 * place. With a null task there is neither progress reporting nor cancellation.
	 */
	public static void deleteOlderThan(File dir, int days, DeleteTask<? extends SizeListener> task) {
		FileStats stats = new FileStats(0, 0);
		deleteOlderThanInner(dir, stats, task, 0, days);
		if (null != task && stats.count > 0) {
			task.callback.onSizeUpdated(0, stats.totalSize);
		}
	}

	private static void deleteOlderThanInner(File dir, FileStats stats, DeleteTask<? extends SizeListener> task, int dirDepth, int days) {
		if (null != task && task.cancelled) {
			return;
		}

		if (dirDepth > 10) {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "dirDepth reach, delete task return");
			return;
		}

		if (dir.exists()) {
			if (dir.isFile()) {
				long currTime = Calendar.getInstance().getTimeInMillis();
				long deltaTime = currTime - dir.lastModified();
				// The multiplication is done in long; for example, days 3 deletes files modified 3
				// × 86400000 ms or more ago, and days 0 deletes every file reached.
				if (deltaTime >= days * 86400000L) {
					long size = dir.length();
					stats.totalSize += size;
					IoUtils.deleteFile(dir);
				}
				// count includes kept files, so a batch's totalSize is the bytes deleted among the
				// last 200 files examined.
				stats.count++;
				if (stats.count >= 200) {
					if (null != task) {
						task.callback.onSizeUpdated(0, stats.totalSize);// notify upper
					}
					stats.count = 0;
					stats.totalSize = 0;
				}
			} else {
				if (dir.isDirectory()) {
					File[] entries = dir.listFiles();
					if (null == entries) {
						return;
					}
					final int count = entries.length;
					for (int i = 0; i < count; i++) {
						deleteOlderThanInner(entries[i], stats, task, dirDepth + 1, days);
					}
				}
			}
		} else {
			if (DEBUG) Logger.logInfo("TrashCleanGuard", "Cannot delete " + dir.getAbsolutePath() + ", which not found");
		}
	}

	/**
	 * With a task, sizes are reported and the walk can be cancelled. A null task falls back to
	 * deleteRecursivelyQuiet, which deletes the same way but offers neither.
	 */
	public static void deleteRecursively(File dir, DeleteTask<? extends SizeListener> task) {
		if (null != task) {
			FileStats stats = new FileStats(0, 0);
			deleteRecursivelyInner(dir, stats, task, 0);
			if (stats.count > 0) {
				task.callback.onSizeUpdated(0, stats.totalSize);
			}
		} else {
			deleteRecursivelyQuiet(dir, 0);
		}
	}

	private static void deleteRecursivelyInner(File dir, FileStats stats, DeleteTask<? extends SizeListener> task, int dirDepth) {
		// Reads task.cancelled directly, so this helper needs a non-null task, which
		// deleteRecursively ensures before calling it.
		if (task.cancelled) {
			return;
		}

		if (dirDepth > 10) {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "dirDepth reach, delete task return");
			return;
		}

		if (dir.exists()) {
			if (dir.isFile()) {
				// The length is read before deletion, since a deleted file's length reads as 0.
				long size = dir.length();
				IoUtils.deleteFile(dir, false);
				stats.count++;
				stats.totalSize += size;
				if (stats.count >= 200) {
					task.callback.onSizeUpdated(0, stats.totalSize);// notify upper
					stats.count = 0;
					stats.totalSize = 0;
				}
			} else {
				if (dir.isDirectory()) {
					File[] entries = dir.listFiles();
					if (null != entries) {
						for (File entry : entries) {
							deleteRecursivelyInner(entry, stats, task, dirDepth + 1);
						}
					}
					// The directory's own delete call comes after its entries are processed, so it
					// is emptied first; after a cancel or a depth cutoff, entries may still be
					// inside it.
					IoUtils.deleteFile(dir, false);
				}
			}
		} else {
			if (DEBUG) Logger.logInfo("TrashCleanGuard", "Cannot delete " + dir.getAbsolutePath() + ", which not found");
		}
	}

	/**
	 * Follows the same walk as deleteRecursivelyInner but with no size tracking, no callbacks and
	 * no cancel check, using the one-argument IoUtils.deleteFile.
	 */
	private static void deleteRecursivelyQuiet(File file, int dirDepth) {
		if (dirDepth > 10) {
			if (DEBUG) Logger.logWarn("TrashCleanGuard", "dirDepth reach, delete task return");
			return;
		}

		if (file.exists()) {
			if (file.isFile()) {
				IoUtils.deleteFile(file);
			} else if (file.isDirectory()) {
				File[] entries = file.listFiles();
				if (null != entries) {
					for (File entry : entries) {
						deleteRecursivelyQuiet(entry, dirDepth + 1);
					}
				}
				IoUtils.deleteFile(file);
			}
		} else {
			if (DEBUG) Logger.logInfo("TrashCleanGuard", "Cannot delete " + file.getAbsolutePath() + ", which not found");
		}
	}
}
