/*
 * Reads the appinfo table, whose info_data column packs tab-separated integer records, into
 * AppInfo objects. Each AppInfo sorts its records three ways: depth 0 as root records, positive
 * depth in per-depth lists kept sorted by contentHash, and negative depth as detached records.
 * getById and findByPackageName parse only the first matching row and return one AppInfo per
 * rootId found in it. getAllAppInfos returns one AppInfo per row, keyed by _id, with its root
 * records sorted by rootId. filterByRoot narrows an AppInfo to a single rootId, and
 * binarySearchByHash looks up a contentHash in one of the sorted per-depth lists.
 */
package com.baidu.tvshield.x37.trash.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppInfoTable extends BaseDbTable {

    private final String packageColumn = "package";
    private final String appNameColumn = "app_name";
    private final String appTypeColumn = "app_type";
    private final String maxDepthColumn = "max_depth";
    private final String infoDataColumn = "info_data";
    /**
     * The array order fixes the cursor indexes used below: 0 _id, 1 package, 2 app_name, 3
     * app_type, 4 max_depth, 5 info_data.
     */
    private final String[] columns = new String[]{"_id"
            , this.packageColumn
            , this.appNameColumn
            , this.appTypeColumn
            , this.maxDepthColumn
            , this.infoDataColumn};
    private Context context;

    public AppInfoTable(AppDataDbOpenHelper helper, Context context) {
        super(helper);
        this.context = context;
    }

    /**
     * Drops the first and last character of the package column, so "[+a+]" becomes "+a+". A null
     * or empty value is returned unchanged.
     */
    private String parsePackageName(Cursor cursor) {
        final String packages = cursor.getString(1);

        return TextUtils.isEmpty(packages)
                ? packages
                : packages.substring(1, packages.length() - 1);
    }

    /**
     * Parses only the first row of the cursor, splitting its records into one AppInfo per rootId,
     * keyed by rootId. A row with empty info_data gives an empty result, as getAllAppInfos skips
     * it. The cursor is closed either way.
     */
    private SparseArray<AppInfo> parseAppInfos(Cursor cursor) {
        SparseArray<AppInfo> results = new SparseArray<AppInfo>();
        if (cursor != null) {
            try {
                if (cursor.moveToNext() && !TextUtils.isEmpty(cursor.getString(5))) {
                    // records are separated by two tabs.
                    String infoData = cursor.getString(5);
                    String[] lines = infoData.split("\t\t");
                
                    for (String line : lines) {
                        // the items of one record are separated by a tab.
                        String[] items = line.split("\t");
                        // The first field is the rootId; records that share it are gathered into
                        // the same AppInfo.
                        int rootId = Integer.parseInt(items[0]);
                        AppInfo appInfo = results.get(rootId);
                    
                        // first record with the common information.
                        if (appInfo == null) {
                            // Every per-rootId AppInfo gets the same row columns, and rootRecords
                            // starts as null until a depth-0 record for that rootId arrives.
                            appInfo = new AppInfo(
                                    cursor.getInt(0)
                                    , this.parsePackageName(cursor)
                                    , cursor.getString(2)
                                    , cursor.getInt(3)
                                    , cursor.getInt(4)
                                    , new ArrayList<AppInfoRecord>()
                                    , new SparseArray<ArrayList<AppInfoRecord>>()
                                    , null);
                            results.put(rootId, appInfo);
                        }

                        // Fields by position are rootId, fileType, contentHash, pathDescId, depth,
                        // cleanSuggest, deleteEffectId, uninstallSuggest, deleteInvalidDays. For
                        // example, "3\t1\t-42\t7\t2\t1\t0\t0\t30" is a depth-2 record of root 3
                        // with hash -42. Fewer than nine fields, or a non-integer field, throws
                        // out of the method after the finally block closes the cursor.
                        int depth = Integer.parseInt(items[4]);
                        AppInfoRecord infoRecord = new AppInfoRecord(
                                rootId
                                , Integer.parseInt(items[1])
                                , Integer.parseInt(items[2])
                                , Integer.parseInt(items[3])
                                , depth
                                , Integer.parseInt(items[5])
                                , Integer.parseInt(items[6])
                                , Integer.parseInt(items[7])
                                , Integer.parseInt(items[8]));

                        // for AppInfo construction
                        if (depth == 0) {
                            // A later depth-0 record with the same rootId replaces the earlier
                            // singleton.
                            appInfo.rootRecords = Collections.singletonList(infoRecord);
                        } else if (depth > 0) {
                            ArrayList<AppInfoRecord> records = appInfo.recordsByDepth.get(infoRecord.depth);
                            if (records == null) {
                                records = new ArrayList<AppInfoRecord>();
                                appInfo.recordsByDepth.put(infoRecord.depth, records);
                            }
                            // insert into right position by contentHash
                            int index = Collections.binarySearch(records, infoRecord);
                            // On an equal hash the new record goes before the existing one, so
                            // duplicates are kept next to each other. On a miss, -(index + 1) is
                            // the insertion point. For example, hashes [5, 9] and a new 7 give -2,
                            // so 7 is inserted at index 1.
                            if (index >= 0) {
                                records.add(index, infoRecord);
                            } else {
                                records.add(-(index + 1), infoRecord);
                            }
                        } else {
                            appInfo.detachedRecords.add(infoRecord);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * @param id AppInfo Table id.
     */
    public SparseArray<AppInfo> getById(int id) {

        // With no matching row the cursor is empty and an empty array is returned.
        Cursor cursor = getDatabase().query("appinfo", this.columns
                , "_id=?"
                , new String[]{String.valueOf(id)}
                , null, null, null);

        return parseAppInfos(cursor);
    }

    /**
     * find appInfo by package name.
     */
    public SparseArray<AppInfo> findByPackageName(String packageName) {
        // package name such as [+xxx+]
        String packFixed = "+" + packageName + "+";

        // In LIKE, any % or _ inside packageName also acts as a wildcard. Only the first matching
        // row is parsed.
        Cursor cursor = getDatabase().query("appinfo", this.columns
                , this.packageColumn + " like ?"
                , new String[]{"%" + packFixed + "%"}
                , null, null, null);

        return parseAppInfos(cursor);
    }

    public SparseArray<AppInfo> getAllAppInfos() {
        SparseArray<AppInfo> appInfos = new SparseArray<AppInfo>();

        Cursor cursor = getDatabase().query("appinfo", this.columns
                , null, null, null, null, null);

        if (cursor != null) {
            // Orders records by rootId alone, unlike AppInfoRecord's natural order by contentHash.
            // The sorted root list is what findRootRecord's binary search in filterByRoot depends
            // on.
            Comparator scannerOrderComparator
                    = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareRecords((AppInfoRecord) o1
                            , (AppInfoRecord) o2);
                }

                public int compareRecords(AppInfoRecord lhs
                        , AppInfoRecord rhs) {
                    return AppInfoRecord.compareInts(lhs.rootId, rhs.rootId);
                }
            };

            while (cursor.moveToNext()) {
                // Fresh containers for each row, so records from different rows never share a
                // list.
                final ArrayList<AppInfoRecord> detachedRecords = new ArrayList<AppInfoRecord>();
                final SparseArray<ArrayList<AppInfoRecord>> recordsByDepth = new SparseArray<ArrayList<AppInfoRecord>>();

                // Parse data
                String infoData = cursor.getString(5);
                if (TextUtils.isEmpty(infoData)) {
                    continue;
                }
                String[] lines = infoData.split("\t\t");
                final List<AppInfoRecord> rootRecords = new ArrayList<AppInfoRecord>();
                for (String line : lines) {
                    String[] items = line.split("\t");
                    int depth = Integer.parseInt(items[4]);
                    AppInfoRecord infoRecord = new AppInfoRecord(
                            Integer.parseInt(items[0])
                            , Integer.parseInt(items[1])
                            , Integer.parseInt(items[2])
                            , Integer.parseInt(items[3])
                            , depth
                            , Integer.parseInt(items[5])
                            , Integer.parseInt(items[6])
                            , Integer.parseInt(items[7])
                            , Integer.parseInt(items[8]));

                    // root records are kept sorted by rootId.
                    if (depth == 0) {
                        // Insertion follows the same convention as the per-depth lists, but
                        // ordered by rootId.
                        int index = Collections.binarySearch(rootRecords
                                , infoRecord, scannerOrderComparator);
                        if (index >= 0) {
                            rootRecords.add(index, infoRecord);
                        } else {
                            rootRecords.add(-(index + 1), infoRecord);
                        }
                    } else if (depth > 0) {
                        ArrayList<AppInfoRecord> same = recordsByDepth.get(infoRecord.depth);
                        if (same == null) {
                            same = new ArrayList<AppInfoRecord>();
                            recordsByDepth.put(infoRecord.depth, same);
                        }
                        int index = Collections.binarySearch(same, infoRecord);
                        if (index >= 0) {
                            same.add(index, infoRecord);
                        } else {
                            same.add(-(index + 1), infoRecord);
                        }
                    } else {
                        detachedRecords.add(infoRecord);
                    }
                }

                // rootRecords is set to null when the row had no depth-0 record. A row with an
                // empty info_data was skipped above and gets no entry.
                AppInfo appInfo = new AppInfo(cursor.getInt(0)
                        , this.parsePackageName(cursor)
                        , cursor.getString(2)
                        , cursor.getInt(3)
                        , cursor.getInt(4)
                        , detachedRecords
                        , recordsByDepth
                        , rootRecords.isEmpty()
                        ? null : rootRecords);
                appInfos.put(appInfo.id, appInfo);
            }

            cursor.close();
        }
        return appInfos;
    }

    /**
     * Immutable record whose natural order is by contentHash. That order is what
     * Collections.binarySearch uses on the per-depth lists.
     */
    public static class AppInfoRecord implements Comparable<AppInfoRecord> {
        public final int rootId;
        public final int fileType;
        public final int contentHash;
        public final int pathDescId;
        public final int depth;
        public final int cleanSuggest;
        public final int deleteEffectId;
        public final int uninstallSuggest;
        public final int deleteInvalidDays;

        public AppInfoRecord(int rootId, int fileType, int contentHash
                , int pathDescId, int depth, int cleanSuggest
                , int deleteEffectId, int uninstallSuggest
                , int deleteInvalidDays) {
            this.rootId = rootId;
            this.fileType = fileType;
            this.contentHash = contentHash;
            this.pathDescId = pathDescId;
            this.depth = depth;
            this.cleanSuggest = cleanSuggest;
            this.deleteEffectId = deleteEffectId;
            this.uninstallSuggest = uninstallSuggest;
            this.deleteInvalidDays = deleteInvalidDays;
        }

        @Override
        public int compareTo(AppInfoRecord o) {
            return compareContentHash(o);
        }

        /**
         * Standard binary search by contentHash over an ascending list, with a miss returning
         * -(insertion point) - 1. Trace: hashes [10, 20, 30] and key 25. Mid 1 holds 20 < 25, so
         * low becomes 2. Mid 2 holds 30 > 25, so high becomes 1 and the loop ends with lastCompare
         * -1. The result is -2 - 1 = -3, which is insertion point 2. An empty list returns -1.
         */
        public static int binarySearchByHash(ArrayList<AppInfoRecord> records, int key) {
            int low = 0;
            int high = records.size() - 1;
            int mid = records.size();
            int lastCompare = -1;

            while (low <= high) {
                mid = (low + high) >>> 1;
                int compare = -compareInts(records.get(mid).contentHash, key);
                if (compare > 0) {
                    low = mid + 1;
                } else if (compare < 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
                lastCompare = compare;
            }
            // When the last probe was below the key (lastCompare > 0) the insertion point is mid +
            // 1; otherwise it is mid. The extra 1 keeps every miss negative, including insertion
            // point 0.
            return -mid - (lastCompare >= 0 ? 2 : 1);
        }

        @Override
        public String toString() {
            return "AppInfoRecord{" +
                    "rootId=" + rootId +
                    ", fileType=" + fileType +
                    ", hashCode=" + contentHash +
                    ", pathDescId=" + pathDescId +
                    ", depth=" + depth +
                    ", cleanSuggest=" + cleanSuggest +
                    ", deleteEffectId=" + deleteEffectId +
                    ", uninstallSuggest=" + uninstallSuggest +
                    ", deleteInvalidDays=" + deleteInvalidDays +
                    '}';
        }

        public int compareContentHash(AppInfoRecord another) {
            return compareInts(this.contentHash, another.contentHash);
        }

        /**
         * Returns the sign without subtracting, so extreme values such as Integer.MIN_VALUE
         * against 1 cannot overflow into the wrong sign.
         */
        private static int compareInts(int lhs, int rhs) {
            return lhs > rhs ? +1 : (lhs < rhs ? -1 : 0);
        }
    }

    /**
     * rootRecords is not final because parseAppInfos assigns it after construction. It is null
     * when no root record exists.
     */
    public static class AppInfo {
        public final int id;
        public final String packageName;
        public final String appName;
        public final int appType;
        public final int maxDepth;
        public final ArrayList<AppInfoRecord> detachedRecords;
        public final SparseArray<ArrayList<AppInfoRecord>> recordsByDepth;
        public List<AppInfoRecord> rootRecords;

        public AppInfo(int id, String packageName, String appName
                , int appType, int maxDepth
                , ArrayList<AppInfoRecord> detachedRecords
                , SparseArray<ArrayList<AppInfoRecord>> recordsByDepth
                , List<AppInfoRecord> rootRecords) {
            this.id = id;
            this.packageName = packageName;
            this.appName = appName;
            this.appType = appType;
            this.maxDepth = maxDepth;
            this.detachedRecords = detachedRecords;
            this.recordsByDepth = recordsByDepth;
            this.rootRecords = rootRecords;
        }

        /**
         * Builds a copy holding only the records of one rootId. The record objects are shared with
         * the source, but the lists are new.
         */
        private AppInfo(AppInfo appInfo, int rootId) {
            this.id = appInfo.id;
            this.packageName = appInfo.packageName;
            this.appName = appInfo.appName;
            this.appType = appInfo.appType;
            this.maxDepth = appInfo.maxDepth;
            // sorted using rootId
            if (appInfo.rootRecords != null) {
                // The binary search needs rootRecords in ascending rootId order; getAllAppInfos
                // sorts it that way, and a singleton list is trivially in order. If no root
                // matches, rootRecords stays null.
                AppInfoRecord rootRecord = findRootRecord(appInfo.rootRecords, rootId);
                if (rootRecord != null) {
                    this.rootRecords = Collections.singletonList(rootRecord);
                }
            }

            // Detached records keep their original order.
            this.detachedRecords = new ArrayList<AppInfoRecord>();
            for (AppInfoRecord record : appInfo.detachedRecords) {
                if (rootId == record.rootId) {
                    detachedRecords.add(record);
                }
            }
            this.recordsByDepth = new SparseArray<ArrayList<AppInfoRecord>>();
            int valueCounts = appInfo.recordsByDepth.size();
            for (int i = 0; i < valueCounts; i++) {
                ArrayList<AppInfoRecord> records = appInfo.recordsByDepth.valueAt(i);
                int depth = appInfo.recordsByDepth.keyAt(i);
                for (AppInfoRecord record : records) {
                    if (rootId == record.rootId) {
                        ArrayList<AppInfoRecord> list = this.recordsByDepth.get(depth);
                        if (list == null) {
                            list = new ArrayList<AppInfoRecord>();
                            this.recordsByDepth.put(depth, list);
                        }
                        // The source lists are sorted by contentHash, so inserting through
                        // binarySearch keeps the filtered lists sorted the same way.
                        int index = Collections.binarySearch(list, record);
                        if (index >= 0) {
                            list.add(index, record);
                        } else {
                            list.add(-(index + 1), record);
                        }
                    }
                }
            }
        }

        /**
         * Ascending binary search on rootId. The compare is negated, so a positive value means the
         * item is below the target. Returns null on a miss or an empty list.
         */
        private AppInfoRecord findRootRecord(List<AppInfoRecord> roots, int rootId) {
            int low = 0;
            int high = roots.size() - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                AppInfoRecord item = roots.get(mid);
                int compare = -AppInfoRecord.compareInts(item.rootId, rootId);
                if (compare > 0) {
                    low = mid + 1;
                } else if (compare < 0) {
                    high = mid - 1;
                } else {
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns a new AppInfo and leaves this one unchanged. Depth keys with no records for
         * rootId are absent from the copy's recordsByDepth.
         */
        public AppInfo filterByRoot(int rootId) {
            return new AppInfo(this, rootId);
        }
    }
}
