/*
 * Walks file trees to measure or delete trash, with up to 10 levels of recursion allowed. Each
 * public entry point creates a ScanCounter and passes it down its recursive helper. The helper
 * adds files into batches and reports a batch to the listener every 200 files. After the walk, the
 * entry point reports whatever is left in the last batch. Deletion walks can be stopped through
 * CancelableTask, whose flag is checked at every visited entry.
 */
package com.baidu.tvshield.cleanup.trash;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.baidu.tvshield.x37.trash.common.IoUtils;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.util.Config;
import com.baidu.tvshield.x37.trash.util.Logger;

import java.io.File;
import java.util.Calendar;

public class TrashCleanGuard {
    private static final boolean DEBUG = Config.DEBUG;
    private static final String TAG = "TrashCleanGuard";
    
    /**
     * Holds a progress batch shared by one whole walk. fileCount is the number of files seen since
     * the last report, and totalSize is the bytes gathered in that batch. Both are reset to zero
     * after each report.
     */
    private static class ScanCounter {
    	public int fileCount;
    	public long totalSize;
    	
    	public ScanCounter(int fileCount, long totalSize) {
    		this.fileCount = fileCount;
    		this.totalSize = totalSize;
    	}
    }
    
    /**
     * The time budget for a size walk, in elapsed-realtime milliseconds. It applies only when
     * startTime is not -1.
     */
    private static final int DETECT_MILLIS = 2000;
    private static final int PROGRESS_FILECOUNT = 200;
    
    /**
     * With a listener, walks the tree with the time limit and progress batches. Without one, it
     * uses IoUtils.sizeOf, with neither time limit nor progress.
     */
    static long getFileSize(File f, long startTime, int type, ScanListener listener) {
        long result = 0L;
        
        if (listener != null) {   

        	ScanCounter counter = new ScanCounter(0, 0L);
            result = getFileSizeInner(f, counter, startTime, type, listener, 0);
            // report the remaining files
            if (counter.fileCount > 0) {
            	listener.onScanProgress(0, f.getAbsolutePath(),  counter.totalSize, type);
            }
        } else {
            if (DEBUG) Logger.warn(TAG, "FileHelper.getFileSize");
            result = IoUtils.sizeOf(f);
        }
        
        return result;
    }
    
    /**
     * The start file is at depth 0. Anything at depth 11 or deeper is skipped and adds 0 bytes.
     */
    private static final int MAX_DIR_DEPTH = 10;
    private static long getFileSizeInner(File f, ScanCounter counter, long startTime, int type, ScanListener listener, int dirDepth) {
    	if (dirDepth > MAX_DIR_DEPTH) {
            if (DEBUG) Logger.warn(TAG, "dirDepth reach " + MAX_DIR_DEPTH + " when getFileSizeInner, skip it.");
            return 0;
        }
    	
    	long result = 0L;
    	
        if (f.isDirectory()) {            
            String[] flist = f.list();
            if (flist != null) {
                int i = 0, listLen = flist.length;
                String base = f.getPath();
                for (String fName : flist) {
                    ++i;
                    // Once over budget, returns an estimate for this directory: the sum so far
                    // divided by i, times the entry count. For example, with 100 entries, the
                    // limit noticed at i = 26 and a sum of 50,000,000 bytes, it returns
                    // 192,307,692. The parent's own loop hits the same time check on its next
                    // entry, so each level up extrapolates in turn.
                    if (-1L != startTime && SystemClock.elapsedRealtime() - startTime > DETECT_MILLIS) {
                        return Math.round(((double)result / i) * listLen);
                    }
                    result += getFileSizeInner(new File(base, fName), counter, startTime, type, listener, dirDepth + 1);
                }
            }
        } else if (f.isFile()) {
            // The listener is not null here, because this helper is only reached from the listener
            // branch of getFileSize.
            result = f.length();
            
            counter.fileCount++;
            counter.totalSize += result;
            if (counter.fileCount >= PROGRESS_FILECOUNT) {
                    listener.onScanProgress(0, f.getAbsolutePath(),  counter.totalSize, type);
                    counter.fileCount = 0;
                    counter.totalSize = 0L;
            }
        }
        
        return result;
    }
    
    /**
     * Sizes only the files older than item.deleteMode days. The listener may be null, in which
     * case no progress is reported.
     */
    public static long getAppTrashSize(AppTrashItem item, ScanListener listener) {
    	
    	File f = new File(item.filePath);
    	
    	ScanCounter counter = new ScanCounter(0, 0L);
    	long size = getAppTrashSizeInner(f, counter, item, listener, 0);
    	
    	if (listener != null) {
	        if (counter.fileCount > 0) {
	        	listener.onScanProgress(0, f.getAbsolutePath(), counter.totalSize, item.appCategory);
	        }
    	}

    	return size;
    }
    
    private static long getAppTrashSizeInner(File f, ScanCounter counter, AppTrashItem item, ScanListener listener, int dirDepth) {   
    	if (dirDepth > MAX_DIR_DEPTH) {
            if (DEBUG) Logger.warn(TAG, "dirDepth reach " + MAX_DIR_DEPTH + " when getFileSizeInner, skip it.");
            return 0;
        }
    	
    	long result = 0L;
    	
        if (f.isDirectory()) {            
        	File[] fArray = f.listFiles();
        	if (fArray != null) {
        		for (File fInList : fArray) {
        			result += getAppTrashSizeInner(fInList, counter, item, listener, dirDepth + 1);
        		}
        	}
        } else if (f.isFile()) {
        	// This is the file's age. With deleteMode 3, only files last changed at least
        	// 259,200,000 ms ago add to the result, and deleteMode 0 counts every file. Files that
        	// are too young still count toward the 200-file batch, but not toward its bytes.
        	long offset = Calendar.getInstance().getTimeInMillis() - f.lastModified();
        	
        	counter.fileCount++;
        	if (offset >= item.deleteMode * DateUtils.DAY_IN_MILLIS) {
        		result = f.length();
        		counter.totalSize += result;
        	}
        	
        	if (listener != null && counter.fileCount >= PROGRESS_FILECOUNT) {
				listener.onScanProgress(0, f.getAbsolutePath(),  counter.totalSize, item.appCategory);
				counter.fileCount = 0;
				counter.totalSize = 0L;
			} 
        }
        
        return result;
    }
    
    /**
     * Deletes files that are older than keepDays, and never removes directories. A null task means
     * there is no cancellation and no progress reporting.
     */
    public static void deleteOldFiles(File f, int keepDays, CancelableTask<? extends TrashCleanResult> trashTask) {
    	ScanCounter counter = new ScanCounter(0, 0L);
    	deleteOldFilesInner(f, counter, trashTask, 0, keepDays);
    	
    	if (null != trashTask) {
    		if (counter.fileCount > 0) {
    			trashTask.listener.onCleanProgress(0, counter.totalSize);
    		}
    	}
    	
    }
    
    private static void deleteOldFilesInner(File f, ScanCounter counter, CancelableTask<? extends TrashCleanResult> trashTask, int dirDepth, int keepDays)  {
    	// Cancellation is checked at every entry, so a cancel stops the walk before the next file
    	// is touched. The partial batch is still reported by deleteOldFiles.
    	if (trashTask != null && trashTask.cancelled) {
    		return;
    	}
    	
    	if (dirDepth > MAX_DIR_DEPTH) {
    		if (DEBUG) Logger.warn(TAG, "dirDepth reach, delete task return");
            return;
        }
    	
    	if(!f.exists()) {
    		if (DEBUG) Logger.debug(TAG, "Cannot delete " + f.getAbsolutePath() + ", which not found");
    		return;
    	}
    	
    	if (f.isFile()) {
            long offset = Calendar.getInstance().getTimeInMillis() - f.lastModified();
            int delDay    = keepDays;
            if (offset >= delDay * DateUtils.DAY_IN_MILLIS) {
                // The length is read before deleting, because it cannot be read once the file is
                // gone.
                counter.totalSize += f.length();
                IoUtils.delete(f);
            }
            counter.fileCount++;
            
            if (counter.fileCount >= PROGRESS_FILECOUNT) {
            	if (null != trashTask) {
            		trashTask.listener.onCleanProgress(0, counter.totalSize);
            	} 
            	counter.fileCount = 0;
            	counter.totalSize = 0L;
            }    
            
        } else if (f.isDirectory()) {
            File[] fArray = f.listFiles();
            if (fArray != null) {
            		for (File fInList : fArray) {
            			deleteOldFilesInner(fInList, counter, trashTask, dirDepth + 1, keepDays);
            		}
            }
        }
    }

    
    /**
     * With a task, files and directories are deleted with progress reports and can be cancelled.
     * Without one, they are deleted silently through deleteFilesRecursive.
     */
    public static void deleteFiles(File file, CancelableTask<? extends TrashCleanResult> task) {
       
        if (task != null) {
            ScanCounter counter = new ScanCounter(0, 0L);
            deleteFilesInner(file, counter, task, 0);
            if (counter.fileCount > 0) {
            		task.listener.onCleanProgress(0, counter.totalSize);
            }
        } else {
            deleteFilesRecursive(file, 0);
        }
    }
    
    private static void deleteFilesInner(File f, ScanCounter counter, CancelableTask<? extends TrashCleanResult> trashTask, int dirDepth) {
    	if (trashTask.cancelled) {
    		return;
    	}
    	
    	if (dirDepth > MAX_DIR_DEPTH) {
    		if (DEBUG) Logger.warn(TAG, "dirDepth reach, delete task return");
            return;
        }
    	
    	if(!f.exists()) {
    		if (DEBUG) Logger.debug(TAG, "Cannot delete " + f.getAbsolutePath() + ", which not found");
    		return;
    	}
    	
    	if (f.isFile()) {
            // The size is read before the delete so it can be added to the batch.
            long size = f.length();
            IoUtils.delete(f, false);
            
            counter.fileCount++;
            counter.totalSize += size;
            if (counter.fileCount >= PROGRESS_FILECOUNT) {
            		trashTask.listener.onCleanProgress(0, counter.totalSize);
            		counter.fileCount = 0;
            		counter.totalSize = 0L;
            }
            
        } else if (f.isDirectory()) {
            File[] fArray = f.listFiles();
            if (fArray != null) {
            		for (File fInList : fArray) {
            			deleteFilesInner(fInList, counter, trashTask, dirDepth + 1);
            		}
            }
            
            // Children are handled first, so the directory is last in line to be deleted.
            IoUtils.delete(f, false);
        }
    }

    private static void deleteFilesRecursive(File f, int dirDepth) {
    	if (dirDepth > MAX_DIR_DEPTH) {
    		if (DEBUG) Logger.warn(TAG, "dirDepth reach, delete task return");
            return;
        }
    	
    	if(!f.exists()) {
    		if (DEBUG) Logger.debug(TAG, "Cannot delete " + f.getAbsolutePath() + ", which not found");
    		return;
    	}
    	
    	if (f.isFile()) {
            IoUtils.delete(f);
        } else if (f.isDirectory()) {
            File[] fArray = f.listFiles();
            if (fArray != null) {
            		for (File fInList : fArray) {
            			deleteFilesRecursive(fInList, dirDepth + 1);
            		}
            }
            
            IoUtils.delete(f);
        }
    }
    
    /**
     * Links a walk to its listener. cancelled is volatile, so a cancel() called from another
     * thread is seen by the walking thread at its next entry check.
     */
    public static class CancelableTask<T extends TrashCleanResult> { 
        public T listener;
        private volatile boolean cancelled;
        
        public CancelableTask(T listener) {
            this.listener = listener;
        }
        
        public void cancel() {
            cancelled = true;
        }
    }
}
