/*
 * Drives trash scans and cleans through EngineImpl over files written to Robolectric's external
 * storage, and checks what each RecordingCallback receives. setUp writes an apk, a log, a tmp
 * file, an empty folder and an 11 MiB file, and every scan blocks until its callback has ended.
 * Cleans work on the queue a finished scan leaves in TrashScanManager.pendingCleanItems. Two tests
 * stop and restart scans from inside callbacks to check event order across the callback and scan
 * threads. Private TrashScanManager fields are reached by reflection, either to idle its scan
 * thread or to reuse its scanners in a hand-built InnerTrashCleaner.
 */
package com.baidu.tvshield.trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.HandlerThread;

import com.baidu.tvshield.HostSupport;
import com.baidu.tvshield.HostSupport.RecordingCallback;
import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.x37.trash.cleaninfo.TrashCleanInfo;
import com.baidu.tvshield.x37.trash.common.FileTypeClassifier;
import com.baidu.tvshield.x37.trash.net.ObjectFileUtils;
import com.baidu.tvshield.x37.trash.scan.TrashScanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InvalidClassException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrashJobsTest {
    /**
     * These are the five type masks the widest scans pass. The type expectations of the first test
     * rely on all of them being selected together.
     */
    private static final int[] ALL = {0xFF, 0x700, 0x800, 0x1000, 0x2000};

    private File root;
    private File apk;
    private File log;
    private File tmp;
    private File empty;
    private File large;

    @Before
    public void setUp() throws Exception {
        // Resetting before init gives each test a fresh engine and a freshly set up database.
        HostSupport.reset();
        HostSupport.init();
        root = Environment.getExternalStorageDirectory();
        apk = write(new File(root, "Download/old.apk"), 100);
        log = write(new File(root, "logs/app.log"), 200);
        tmp = write(new File(root, "a.tmp"), 300);
        empty = new File(root, "emptydir");
        empty.mkdirs();
        // At 11 MiB this file counts as large, while the 6 MiB files of the folder test do not.
        large = write(new File(root, "movies/big.bin"), 11L * 1024 * 1024);
    }

    /**
     * Creates f, and any missing parent folders, at exactly size bytes by setting the length
     * without writing data. The sizes a clean reports are these lengths.
     */
    private static File write(File f, long size) throws Exception {
        f.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(size);
        raf.close();
        return f;
    }

    private static EngineImpl engine() {
        return EngineImpl.getInstance(HostSupport.app());
    }

    /**
     * Starts a scan with the given id and type masks and waits until the callback has seen its
     * end. The returned callback therefore holds every event of that scan.
     */
    private static RecordingCallback scan(String id, int[] types) throws Exception {
        RecordingCallback cb = new RecordingCallback();
        engine().startTrashScan(id, types, cb);
        HostSupport.waitFor(cb::ended);
        return cb;
    }

    /** trash type of each reported item, by path */
    private static Map<String, Integer> reported(RecordingCallback cb) throws Exception {
        Map<String, Integer> items = new HashMap<>();
        // Argument 1 of each onProgress1 call is the item's JSON. If a path is reported twice,
        // only its last type is kept.
        for (List<Object> call : cb.named("onProgress1")) {
            JSONObject item = (JSONObject) call.get(1);
            items.put(item.getString("filepath"), item.getInt("trashtype"));
        }
        return items;
    }

    @Test
    public void scanReportsEachKindOfTrashBetweenBeginAndEnd() throws Exception {
        // The key is set before scanning because both scan reports below must carry it in their
        // common section.
        engine().setSecurityVerifyInfo("key-1", "secret-1");
        RecordingCallback cb = scan("c1", ALL);
        assertEquals("onBegin", cb.calls.get(0).get(0));
        assertEquals("onEnd", cb.calls.get(cb.calls.size() - 1).get(0));
        Map<String, Integer> items = reported(cb);
        assertEquals(Integer.valueOf(8), items.get(apk.getPath()));
        assertEquals(Integer.valueOf(1), items.get(log.getPath()));
        assertEquals(Integer.valueOf(2), items.get(tmp.getPath()));
        assertEquals(Integer.valueOf(4), items.get(empty.getPath()));
        assertEquals(Integer.valueOf(16), items.get(large.getPath()));
        // the host's reporter gets the start and end of the scan, with the host's key
        HostSupport.waitFor(() -> ShadowLog.getLogsForTag("Report").size() == 2);
        String[] events = {"starttrashscan", "endtrashscan"};
        // Reports are read in log order: the first must mark starttrashscan and the second
        // endtrashscan.
        for (int i = 0; i < 2; i++) {
            JSONObject report = new JSONObject(ShadowLog.getLogsForTag("Report").get(i).msg);
            assertEquals("key-1", report.getJSONObject("Common_section").getString("3"));
            assertEquals(1, report.getJSONArray("Module_section").getJSONObject(0).getInt(events[i]));
        }
    }

    @Test
    public void cleanDeletesTheScannedTrashAndReportsItsSizes() throws Exception {
        // The clean uses the items this scan queued under the same id c1.
        scan("c1", ALL);
        RecordingCallback clean = new RecordingCallback();
        engine().cleanTrash("c1", clean);
        HostSupport.waitFor(clean::ended);
        Map<Object, Object> sizes = new HashMap<>();
        // In the clean's onProgress1, argument 3 is the size and argument 4 is the path, so keying
        // by path lets each file's size be checked on its own.
        for (List<Object> call : clean.named("onProgress1")) {
            sizes.put(call.get(4), call.get(3));
        }
        assertEquals(100L, sizes.get(apk.getPath()));
        assertEquals(200L, sizes.get(log.getPath()));
        assertEquals(300L, sizes.get(tmp.getPath()));
        assertEquals(11L * 1024 * 1024, sizes.get(large.getPath()));
        // Index sizes.size() - 1 is the last call only while each path appears in exactly one
        // call. That last call's progress argument must be 100.
        assertEquals(100, clean.named("onProgress1").get(sizes.size() - 1).get(1));
        // Every scanned item, the empty folder included, must be gone after the clean.
        for (File f : new File[]{apk, log, tmp, empty, large}) {
            assertFalse(f.getPath(), f.exists());
        }
    }

    @Test
    public void stoppedScanEndsWithNoItemsAfterTheEnd() throws Exception {
        // Three hundred one-byte logs make the scan last long enough that the stop arrives while
        // items are still being reported.
        for (int i = 0; i < 300; i++) {
            write(new File(root, "many/" + i + ".log"), 1);
        }
        RecordingCallback cb = new RecordingCallback();
        engine().startTrashScan("c1", ALL, cb);
        // The stop is sent only after the first item arrives, so the scan is already under way.
        HostSupport.waitFor(() -> !cb.named("onProgress1").isEmpty());
        engine().stopTrashScan("c1");
        HostSupport.waitFor(cb::ended);
        // The call count is taken at the end, then the test sleeps so that any late callback would
        // change it before the checks below.
        int count = cb.calls.size();
        Thread.sleep(500);
        // Exactly one onEnd is allowed, it must be the last call, and nothing may arrive after it.
        assertEquals(1, cb.named("onEnd").size());
        assertEquals("onEnd", cb.calls.get(count - 1).get(0));
        assertEquals(count, cb.calls.size());
    }

    @Test
    public void aScanStartedWhenAStoppedOneEndsReportsItsItems() throws Exception {
        final RecordingCallback second = new RecordingCallback();
        // The host stops the scan at its last file and starts the next scan at its end. Both calls
        // come from the plug-in's callback thread, which waits a little each time, so the scan
        // thread has finished the files and taken the next scan by then.
        RecordingCallback first = new RecordingCallback() {
            @Override
            public void onProgress1(Object... args) {
                super.onProgress1(args);
                // The fifth item is where the host stops the scan; the pause comes first, as the
                // comment above the class describes.
                if (named("onProgress1").size() == 5) {
                    pause();
                    engine().stopTrashScan("c1");
                }
            }

            @Override
            public void onEnd(Object... args) {
                super.onEnd(args);
                // Starts c2 from inside c1's onEnd. All five items must still reach the second
                // callback, none lost to c1's stop.
                engine().startTrashScan("c2", new int[]{0xFF}, second);
                pause();
            }
        };
        engine().startTrashScan("c1", new int[]{0xFF}, first);
        HostSupport.waitFor(second::ended);
        assertEquals(5, reported(second).size());
    }

    @Test
    public void aScanJoiningAStoppedOneReportsEachItemOnce() throws Exception {
        final RecordingCallback second = new RecordingCallback();
        // The host holds the callback thread at the first file while the scan thread finds the
        // rest, then stops the scan and starts the next, which the scan thread takes.
        RecordingCallback first = new RecordingCallback() {
            @Override
            public void onProgress1(Object... args) {
                super.onProgress1(args);
                // This runs only at the first item, so later items reach the callback without a
                // second stop and start.
                if (named("onProgress1").size() == 1) {
                    // Runs the work queued on the scan thread before the stop and again after the
                    // new start, so each step has completed before the next call.
                    idleScanThread();
                    engine().stopTrashScan("c1");
                    engine().startTrashScan("c2", new int[]{0xFF}, second);
                    idleScanThread();
                }
            }
        };
        engine().startTrashScan("c1", new int[]{0xFF}, first);
        HostSupport.waitFor(second::ended);
        // The call count and the distinct-path count are both 5, so no item reaches the second
        // callback twice.
        assertEquals(5, second.named("onProgress1").size());
        assertEquals(5, reported(second).size());
    }

    /**
     * Reads TrashScanManager's private scanThread by reflection and idles its Looper through
     * Robolectric, which runs the messages queued on it. A missing field surfaces as an
     * AssertionError.
     */
    private static void idleScanThread() {
        try {
            Field f = TrashScanManager.class.getDeclaredField("scanThread");
            f.setAccessible(true);
            shadowOf(((HandlerThread) f.get(TrashScanManager.getInstance(HostSupport.app()))).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits a fixed 300 ms to give the other thread time to act; an interrupt ends the test with
     * an AssertionError.
     */
    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void typesSelectTheScanners() throws Exception {
        // 0x2000 runs only the specific app scanner, which finds no plain files
        assertTrue(reported(scan("c1", new int[]{0x2000})).isEmpty());
        // An empty mask list and the mask 0x4000 each yield only two calls, which the first test
        // shows are onBegin and onEnd.
        assertEquals(2, scan("c2", new int[]{}).calls.size());
        assertEquals(2, scan("c3", new int[]{0x4000}).calls.size());
        // within a scanner's types, the mask selects the trash types reported
        Map<String, Integer> files = reported(scan("c4", new int[]{0x01}));
        // Mask 0x01 leaves only the log, which is the type the first test expects as 1.
        assertEquals(1, files.size());
        assertTrue(files.containsKey(log.getPath()));
    }

    @Test
    public void recognizesTrashFilesByNameAndSize() throws Exception {
        // Thumbs.db is reported although it holds only 10 bytes, while a 10-byte text file must
        // not be reported.
        File thumbs = write(new File(root, "pics/Thumbs.db"), 10);
        File small = write(new File(root, "docs/notes.txt"), 10);
        Map<String, Integer> items = reported(scan("c1", new int[]{0xFF}));
        assertEquals(Integer.valueOf(2), items.get(thumbs.getPath()));
        assertFalse(items.containsKey(small.getPath()));
        // song.aac is never created, yet the classifier must return category 4 for it.
        assertEquals(4, FileTypeClassifier.getCategory(new File(root, "song.aac")));
    }

    @Test
    public void largeFolderRulesSkipCacheFoldersAndKeepTheLastFolder() throws Exception {
        // Removes the setUp files and their folders so only the two folders below can be reported.
        // Deleting the root parent of a.tmp has no effect while the root still holds files.
        for (File f : new File[]{apk, log, tmp, large}) {
            f.delete();
            f.getParentFile().delete();
        }
        empty.delete();
        // two files of 6 MiB: neither is a large file, but each folder holds more than 10 MiB
        File lost = new File(root, "LOST.DIR");
        File video = new File(root, "video");
        for (File dir : new File[]{lost, video}) {
            write(new File(dir, "a.bin"), 6L * 1024 * 1024);
            write(new File(dir, "b.bin"), 6L * 1024 * 1024);
        }
        // Adds a largedirs row for each folder, with the path given relative to external storage.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(HostSupport.app().getDatabasePath("appdata.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO largedirs VALUES (?, ?, ?)", new Object[]{"/LOST.DIR", "lost", "Lost"});
        db.execSQL("INSERT INTO largedirs VALUES (?, ?, ?)", new Object[]{"/video", "video", "Videos"});
        db.close();
        // Both folders hold 12 MiB and both have rows, yet only video may be reported.
        Map<String, Integer> items = reported(scan("c1", ALL));
        assertTrue(items.containsKey(video.getPath()));
        assertFalse(items.containsKey(lost.getPath()));
    }

    @Test
    public void scanCacheReadsBackItsItemsAndNoOtherClass() throws Exception {
        scan("c1", new int[]{0xFF});
        // the clean reads the scan's items back from shared storage
        assertEquals(log.getPath(), TrashScanCache.loadScanInfo(1).get(0).filePath);
        // Writes a Date through ObjectFileUtils. Reading it back must throw InvalidClassException,
        // so the reader rejects a class other than the scan items.
        File other = new File(root, "other");
        ObjectFileUtils.ObjectFileWriter writer = ObjectFileUtils.openWriter(other);
        writer.getObjectOutputStream().writeObject(new Date());
        writer.commit();
        try {
            ObjectFileUtils.openReader(other).readObject();
            fail();
        } catch (InvalidClassException expected) {
        }
    }

    @Test
    public void eachReportedFileQueuesItsOwnCleanInfo() throws Exception {
        RecordingCallback cb = scan("c1", new int[]{0xFF});
        // Copies the queue so the comparison works on a fixed snapshot in queue order.
        List<TrashCleanInfo> queued = new ArrayList<>(TrashScanManager.getInstance(HostSupport.app()).pendingCleanItems);
        assertEquals(cb.named("onProgress1").size(), queued.size());
        // Pairs the i-th reported item with the i-th queued entry, so the queue must follow report
        // order with the same type and path.
        for (int i = 0; i < queued.size(); i++) {
            JSONObject item = (JSONObject) cb.named("onProgress1").get(i).get(1);
            assertEquals(item.getInt("trashtype"), queued.get(i).trashType);
            assertEquals(item.getString("filepath"), queued.get(i).item.filePath);
        }
    }

    /** a cleaner over the last scan's queue, as TrashScanManager builds one */
    private static InnerTrashCleaner cleaner(final List<Object[]> updates, final InnerTrashCleaner[] self,
                                             final boolean cancelAfterFirst) throws Exception {
        final TrashScanManager manager = TrashScanManager.getInstance(HostSupport.app());
        Field f = TrashScanManager.class.getDeclaredField("scanners");
        f.setAccessible(true);
        // getTask hands out the next queued item, or null once the queue is empty. update records
        // each cleaned path and size and, with cancelAfterFirst, cancels the cleaner through self
        // after the first item.
        ScanController controller = new ScanController() {
            public TrashCleanInfo getTask() {
                return manager.pendingCleanItems.poll();
            }

            public void update(int progress, int id, int trashType, long size, String path) {
                updates.add(new Object[]{path, size});
                if (cancelAfterFirst) {
                    self[0].cancel();
                }
            }

            public void setProgress(int progress) {
            }

            public void start() {
            }

            public void finish() {
            }

            public void onSizeUpdated(int category, long size) {
            }
        };
        // The cleaner is built after the controller, so self is how the controller reaches it. The
        // scanners come from TrashScanManager's private field, and 0L, false and true are passed
        // as they stand.
        self[0] = new InnerTrashCleaner(HostSupport.app(), (TrashScanner[]) f.get(manager), 0L, false, true, controller);
        return self[0];
    }

    @Test
    public void cancelBeforeTheCleanKeepsEveryFile() throws Exception {
        scan("c1", new int[]{0xFF});
        List<Object[]> updates = new ArrayList<>();
        InnerTrashCleaner cleaner = cleaner(updates, new InnerTrashCleaner[1], false);
        // Cancelling before executeCleanTask must leave every item uncleaned and unreported.
        cleaner.cancel();
        cleaner.executeCleanTask(5);
        assertTrue(updates.isEmpty());
        for (File f : new File[]{apk, log, tmp, empty, large}) {
            assertTrue(f.getPath(), f.exists());
        }
    }

    @Test
    public void cancelDuringTheCleanKeepsWhatIsLeft() throws Exception {
        scan("c1", new int[]{0xFF});
        List<Object[]> updates = new ArrayList<>();
        // Cancels inside the first update, so the clean must stop after that one item.
        cleaner(updates, new InnerTrashCleaner[1], true).executeCleanTask(5);
        assertEquals(1, updates.size());
        int kept = 0;
        for (File f : new File[]{apk, log, tmp, empty, large}) {
            if (f.exists()) {
                kept++;
            } else {
                // The only missing file must be the one named in the single update.
                assertEquals(f.getPath(), updates.get(0)[0]);
            }
        }
        // Four of the five setUp items remain after one deletion.
        assertEquals(4, kept);
    }
}
