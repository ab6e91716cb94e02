/*
 * Walks each storage root in packageFilter one directory entry at a time and hands back trash
 * items through repeated nextItem calls, resuming a stack of partly read directories between
 * calls. The first nextItem call loads path rules, app trash configs, messages, large-folder rules
 * and the APK whitelist. Later calls drain pendingItems, continue the saved directory walk, then
 * open the next root. Files are classified by name and size, folders whose names match rule tables
 * may be handed to a depth-limited app trash matcher, and APKs are parsed and compared with
 * installed packages. When nothing remains, releaseResource clears the shared state, caches the
 * results and marks the scan finished.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.tvshield.trash.ApkWhiteListDbHelper;
import com.baidu.tvshield.trash.FileSizeCache;
import com.baidu.tvshield.trash.ItemListener;
import com.baidu.tvshield.trash.TrashConstants;
import com.baidu.tvshield.trash.TrashFileHelper;
import com.baidu.tvshield.trash.TrashPathEncoder;
import com.baidu.tvshield.trash.TrashScanCache;
import com.baidu.tvshield.x37.trash.common.FileTypeClassifier;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.common.TrashPrefs;
import com.baidu.tvshield.x37.trash.database.AppCacheTable;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.database.AppInfoTable;
import com.baidu.tvshield.x37.trash.database.AppScanTable;
import com.baidu.tvshield.x37.trash.database.LargeDirsTable;
import com.baidu.tvshield.x37.trash.item.ApkFileItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.LargeFileItem;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.ArrayMap;
import com.baidu.tvshield.x37.trash.net.IoUtils;
import com.baidu.tvshield.x37.trash.net.PackageUtils;
import com.baidu.tvshield.x37.trash.net.SystemServiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as the ItemListener for size calculations, so onItemDetail keeps currentPath on the
 * path being measured.
 */
public class SdcardTrashScanner extends TrashScanner implements ItemListener {


    private static final String TAG = "T_SCN.TS";

    /**
     * Paths relative to rootPath, compared case-insensitively in isCacheDir; a folder whose
     * relative path is listed here is not looked up in the large-folder rules.
     */
    private static final String[] cacheDirs = {
            "/LOST.DIR",
            "/.android_secure",
            "/Android",
            "/DCIM",
            "/Camera",
            "/tencent/QQ",
            "/tencent/MicroMsg",
            "/tencent/Qzone",
            "/tencent/Tencentnews",
            "/autonavi/mini_mapv3/vmap",
            "/com.taobao.taobao/persist_images",
            "/com.taobao.taobao/mru_images",
            "/wuba/imagescache",
            "/tieba/image",
            "/jingdong/image",
            "/mapbar/cacheV6ni",
            "/vancl/cache",
            "/QIYIVideo/image_cache",
            "/Tencent/QQ",
            "/Tencent/MicroMsg",
            "/Tencent/Qzone",
            "/Tencent/Tencentnews",
            "/sina/weibo/.pre",
            "/sina/weibo/.portrait",
            "/sina/weibo/.weibo_pic"
    };

    /**
     * Folder names directly under rootPath that isProtected compares, ignoring case, against a
     * full path; such folders are never reported as empty folders.
     */
    private static final String[] skipDirNames = {
            "bluetooth",
            "usbStorage",
            "Music",
            "Ringtones",
            "Alarms",
            "Notifications",
            "Pictures",
            "Movies",
            "Download",
            "Podcasts",
            "DCIM"
    };

    /**
     * Directories under rootPath inside which .tmp and thumbs.db files are not reported as temp
     * files; the test is a prefix match on the lower-cased path.
     */
    private static final String[] musicAppDirs = {
            "kuwomusic",
    };

    /**
     * Directories under rootPath whose APK files recognizeApk ignores entirely, matched as a
     * prefix of the lower-cased path.
     */
    private static final String[] backupDirNames = {
            ".android_secure",
            "openrecovery",
            "titaniumbackup",
            "androidoptimizer/systembackup/"
    };

    /**
     * Directories still being read, deepest last; each nextItem call resumes from the last layer
     * that still has names, which keeps a depth-first order across calls.
     */
    private LinkedList<ScanLayer> layerStack;

    /**
     * True until the first nextItem call has loaded the rule tables; that call returns no item.
     */
    private boolean needsInit = true;

    /**
     * Storage root currently being walked; many checks take substring(rootPath.length()) of a
     * path, so it must be set before scanLayers starts on that root.
     */
    private String rootPath;

    private int rootIndex;

    /**
     * Share of the 0..100 progress range given to each root.
     */
    private int progressStep;

    private FileSizeCache sizeCalculator;

    /**
     * Group ids whose app trash records are kept only when the record's file type appears in
     * ignoredTypes.
     */
    private int[] skipTypes;

    /**
     * Large-folder rules keyed by path relative to rootPath; replaced by an empty map when loading
     * fails, so lookups never meet null.
     */
    private Map<String, LargeDirsTable.LargeDir> largeFileRules;

    private int[] ignoredTypes;

    /**
     * Root path rule tree; while it is null no layer gets rules and sub scans are skipped.
     */
    private AppScanTable.ScanIndex rootPathTable;

    private SparseArray<String> extraNames;

    /**
     * App trash configs by id; while null, buildScanResult gives up and rule-matched folders get
     * no app trash pass.
     */
    private SparseArray<AppInfoTable.AppInfo> appTrashConfigs;

    private TrashPathEncoder pathHasher;

    /**
     * Paths of APKs whose parsing did not finish on an earlier run; loaded on the first APK met.
     */
    private Set<String> crashedApks;

    /**
     * Whitelist mapping an APK file path to the value compared with the item's apkPath; a match
     * clears the suggestion flag.
     */
    private HashMap<String, String> apkMd5Map;

    /**
     * Items found as side results (APKs, empty folders, app groups, large folders) waiting to be
     * returned; nextItem polls from the front.
     */
    private LinkedList<TrashItem> pendingItems;

    /**
     * APK items seen so far, by package name, used to flag duplicate copies.
     */
    private ArrayMap<String, ArrayList<ApkFileItem>> apkItemsByPackage;

    /**
     * Layer stack and queues start empty, so nothing is scanned until nextItem runs its
     * initialization.
     */
    public SdcardTrashScanner(Context context, String[] packageFilter) {
        super(context, packageFilter);
        apkItemsByPackage = new ArrayMap<String, ArrayList<ApkFileItem>>();
        layerStack = new LinkedList<ScanLayer>();
        pendingItems = new LinkedList<TrashItem>();
        skipTypes = TrashConstants.APP_IDS;
        ignoredTypes = TrashConstants.TYPE_IDS;
    }

    /**
     * Creates the path hash encoder on first use; releaseResource nulls the field, so a later call
     * builds a fresh one.
     */
    private TrashPathEncoder getPathHasher() {
        TrashPathEncoder encoder = pathHasher;
        if (null == encoder) {
            encoder =  new TrashPathEncoder();
            pathHasher = encoder;
        }
        return encoder;
    }

    /**
     * Recursively lists relativeParent and queues every .apk file that recognizeApk accepts. It
     * stops descending once 90 seconds (90000 ms) have passed since startTime, which is shared
     * with the app trash walk that called it, so one budget covers the whole rule match. An
     * unreadable or missing directory gives a null listing and is skipped.
     */
    private void scanApkFiles(String relativeParent, long startTime) {
        long costTime = SystemClock.elapsedRealtime() - startTime;
        if (costTime > 90000L) {
            if (debug) Logger.logDebug(TAG, "handleAppTrashApkData time overdue, so return! relativeParent=" + relativeParent);
            return;
        }

        if (debug) Logger.logDebug(TAG, "handleAppTrashApkData : " + relativeParent);

        String[] children = new File(relativeParent).list();
        if (children == null) return;

        for (String child : children) {
            File file = new File(relativeParent, child);
            if (file.isDirectory()) {
                scanApkFiles(file.getAbsolutePath(), startTime);
            } else if (file.isFile()) {
                if (child.endsWith(".apk")) {
                    TrashItem trashItem = recognizeApk(file.getPath(), file);
                    if (trashItem != null) {
                        pendingItems.add(trashItem);
                    }
                }
            }
        }
    }

    /**
     * Linear search of skipTypes; a null table means no group is restricted.
     */
    private boolean isSkipType(int groupId) {
        if (skipTypes == null) {
            return false;
        }
        for (int systemId : skipTypes) {
            if (groupId == systemId)
                return true;
        }

        return false;
    }

    /**
     * Turns one matched rule record into an item of itemGroup. The record's suggestion value
     * decides how size is found: for 2 the folder is measured through the size cache, and a zero
     * size turns the match into an empty-folder item instead; otherwise size starts at 0 and a
     * positive deleteInvalidDays marks the item out of date, so its pending size is measured with
     * TrashFileHelper. Each added item's size is summed into the group.
     */
    private void addTrashItem(AppTrashItemGroup itemGroup, File fileOrFolder,
            AppInfoTable.AppInfo appInfo, AppInfoTable.AppInfoRecord record, long startTime) {

        String relativePath = fileOrFolder.getPath();
        currentPath = relativePath;

        int val = record.fileType;
        // file type 7: the folder holds apk files
        if (7 == val) {
            scanApkFiles(relativePath, startTime);
        }

        // For groups listed in skipTypes the record is dropped unless its file type is in
        // ignoredTypes; a record of type 3 in such a group is kept only if 3 appears there. The
        // APK walk above has already run even when the record is dropped.
        boolean skip = false;
        if (isSkipType(itemGroup.groupId)) {
            boolean found = false;
            for (int ignoredType : ignoredTypes) {
                if (val == ignoredType) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                skip = true;
            }
        }

        if (skip) {
            return;
        }

        long size;

        int subType = record.deleteInvalidDays;
        // The group's trash type picks which suggestion field drives sizing: trash type 128 uses
        // cleanSuggest, any other uses uninstallSuggest.
        int groupType = 128 == itemGroup.trashType ?
                record.cleanSuggest : record.uninstallSuggest;
        boolean emptyFolder = false;
        boolean outOfDate;

        if (groupType == 2) {
            currentPath = relativePath;
            size = sizeCalculator.getFileSize(fileOrFolder,
                    SystemClock.elapsedRealtime(), groupType, this);
            emptyFolder = 0L == size;
            outOfDate = false;
        } else {
            outOfDate = subType > 0;
            size = 0L;
        }

        // An empty match adds nothing to the group; it is queued as a plain empty-folder item
        // unless isProtected suppresses it.
        if (emptyFolder) {
            TrashItem trashItem = createEmptyFolderItem(new File(relativePath));
            if (trashItem != null) {
                pendingItems.add(trashItem);
            }
        } else {
            // A record with file type -1 switches the group itself to file type -1 and trash type
            // 128; that trash type is then used for this item and later ones.
            if (-1 == val && itemGroup.fileType != -1) {
                itemGroup.fileType = val;
                itemGroup.trashType = 128;
            }
            AppTrashItem item = new AppTrashItem(itemGroup.trashType);
            item.groupId = appInfo.id;
            item.appType = appInfo.appType;
            item.appName = appInfo.appName;
            item.packageName = appInfo.packageName;
            // SparseArray.get gives null for an unknown id, so descriptions can be null while the
            // message table is loaded, and are empty only when it failed to load.
            item.pathDesc = extraNames != null ? extraNames.get(record.pathDescId) : "";
            item.fileType = val;
            item.groupType = record.cleanSuggest;
            item.extraDesc = extraNames != null ? extraNames.get(record.deleteEffectId) : "";
            item.subType = subType;
            item.category = record.uninstallSuggest;
            item.filePath = relativePath;
            item.size = size;

            // Out-of-date items are marked suggested and measured now; item.size, still 0 on this
            // path, is raised to the measured size, which is also what the group adds.
            if (outOfDate) {
                currentPath = relativePath;
                item.suggested = true;
                item.pendingSize = TrashFileHelper.getItemSize(item, this);
                size = item.pendingSize;
                if (debug) {
                    Logger.logDebug(TAG, ":OUT_OF_DATE:" + item.appName +
                            ":" + item.filePath + ":" + item.pathDesc);
                }
                if (item.size < size) {
                    item.size = size;
                }
            }

            // When the value is not 2 and the item is not out of date, size is still 0 here, so
            // the item adds nothing to the group total.
            itemGroup.size += size;
            itemGroup.items.add(item);
        }
    }

    /**
     * Depth-first walk below a rule-matched folder, matching each subfolder's relative path, such
     * as "/cache/img", against every group's records. A subfolder that some group matches is not
     * descended; unmatched ones are walked one level deeper. Past maxDepth only APK files are
     * collected, plain files go through recognizeFile, and an empty or unreadable folder is
     * offered as an empty-folder item. The 90-second budget from startTime cuts the walk short.
     */
    private void scanAppTrash(File parent, String relativeParent, int depth,
            List<AppTrashItemGroup> appItemGroups, int maxDepth, long startTime) {
        long costTime = SystemClock.elapsedRealtime() - startTime;
        if (costTime > 90000L) {
            if (debug) Logger.logDebug(TAG, "scan app trash time overdue, so return! relativeParent=" + relativeParent);
            return;
        }

        if (debug) Logger.logDebug(TAG, "scanAppTrash layer=" + depth + "; parentPath=" + parent);

        if (depth > maxDepth) {
            if (debug) Logger.logDebug(TAG, "layer:" + depth + " > appInfo.maxDepth:" + maxDepth);
            scanApkFiles(parent.getAbsolutePath(), startTime);
            return;
        }

        String[] children = parent.list();
        if (debug) Logger.logDebug(TAG, "scanAppTrash:" + Arrays.toString(children));
        if (children == null || children.length == 0) {
            TrashItem trashItem = createEmptyFolderItem(parent);
            if (trashItem != null) {
                pendingItems.add(trashItem);
            }

            if (debug) Logger.logDebug(TAG, "is emptyFolder, so return.");
            return;
        }

        for (String child : children) {
            File file = new File(parent, child);
            // Anything that is not a plain file, including a name that no longer exists, is
            // treated as a folder.
            if (!file.isFile()) {
                // With an empty relativeParent at depth 1 the subpath gets a leading slash, e.g.
                // "/cache"; rule hashes are computed over this form.
                String subPath = relativeParent + "/" + child;
                boolean matched = false;

                // Groups are tried in list order, and the first that matches claims the folder.
                for (AppTrashItemGroup group : appItemGroups) {
                    if (matchGroupRule(group, depth, subPath, file, startTime)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    scanAppTrash(file, subPath, depth + 1, appItemGroups, maxDepth, startTime);
                }
            } else {
                if (debug) Logger.logDebug(TAG, "is File, so continue.");
                TrashItem trashItem = recognizeFile(file);
                if (trashItem != null) {
                    pendingItems.add(trashItem);
                }
            }
        }

        if (debug) Logger.logDebug(TAG, "scanAppTrash end.");
    }

    private boolean matchGroupRule(AppTrashItemGroup group, final int depth, String compareSubPath,
            File fileOrFolder, long startTime) {
        boolean matched = false;
        TrashPathEncoder encoder = getPathHasher();
        if (debug) Logger.logDebug(TAG, "compareSubPath=" + compareSubPath);
        for (AppInfoTable.AppInfoRecord record : group.groupInfo.detachedRecords) {
            if (record.depth <= -depth) {
                if (debug) {
                    Logger.logDebug(TAG, "depth:" + record.depth + " <= -layer:" + (-depth)
                            + ";hashCode=" + record.contentHash);
                }
                continue;
            }
            String[] splitPath = compareSubPath.split("/");
            splitPath[-record.depth] = "*";
            StringBuilder builder = new StringBuilder(compareSubPath.length());
            for (String element : splitPath) {
                builder.append(element);
                builder.append("/");
            }

            int realHash = encoder.encode(builder.substring(0, builder.length() - 1));

            if (realHash != record.contentHash) {
                continue;
            }
            // A wildcard record stays in its list after matching, so it can also match other
            // folders; only the first matching one is used here.
            addTrashItem(group, fileOrFolder, group.groupInfo, record, startTime);
            matched = true;
            if (debug) Logger.logDebug(TAG, "compareSubPath result ok");
            break;
        }

        if (!matched) {
            ArrayList<AppInfoTable.AppInfoRecord> records = group.groupInfo.recordsByDepth.get(depth);
            if (records != null) {
                int hashCode = encoder.encode(compareSubPath);
                int index = AppInfoTable.AppInfoRecord.binarySearchByHash(records, hashCode);
                if (index >= 0) {
                    AppInfoTable.AppInfoRecord record = records.get(index);
                    addTrashItem(group, fileOrFolder, group.groupInfo, record, startTime);
                    // An exact record is consumed on match, so it cannot claim a second folder; an
                    // emptied depth list is removed from the map.
                    records.remove(index);
                    if (records.size() == 0) {
                        group.groupInfo.recordsByDepth.remove(depth);
                    }
                    matched = true;
                    if (debug) Logger.logDebug(TAG, "compareSubPath result ok");
                }
            }
        }

        if (!matched && debug) {
            Logger.logDebug(TAG, "compareSubPath result fail");
        }

        return matched;
    }

    /**
     * Only the scanned path is lower-cased; the prefix built from rootPath is used as it is.
     */
    private boolean isMusicAppPath(String pathname) {
        String relativePath = pathname.toLowerCase(Locale.ENGLISH);
        for (String musicAppDir : musicAppDirs) {
            String relativeMusicPath = new File(rootPath, musicAppDir).getPath();
            if (relativePath.startsWith(relativeMusicPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same prefix test as isMusicAppPath, over backupDirNames.
     */
    private boolean isBackupDirPath(String pathname) {
        String relativePath = pathname.toLowerCase(Locale.ENGLISH);
        for (String backupDirName : backupDirNames) {
            String relativeBackupPath = new File(rootPath, backupDirName).getPath();
            if (relativePath.startsWith(relativeBackupPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the persisted tab-separated list of crashed APK paths with the path left in the
     * last-crashed marker. A marker still set at this point means an earlier parse never reached
     * the line that clears it, so the path is appended to the list, written back, and the marker
     * cleared. Returns null when neither preference holds anything, which makes recognizeApk call
     * this again for the next APK.
     */
    private Set<String> loadCrashedApks() {
        String lastCrashedApks = TrashPrefs.getCrashedApks(context);
        String newCrashedApk = TrashPrefs.getLastCrashedApk(context);

        Set<String> apkSet = null;

        boolean hasRecords = false;
        if (!TextUtils.isEmpty(lastCrashedApks)) {
            hasRecords = true;
            String[] apkPaths = lastCrashedApks.split("\t");
            List<String> tmpList = Arrays.asList(apkPaths);
            apkSet = new HashSet<String>(tmpList);
        }

        if (!TextUtils.isEmpty(newCrashedApk)) {
            if (apkSet == null) {
                apkSet = new HashSet<String>();
            }
            apkSet.add(newCrashedApk);

            if (hasRecords) {
                lastCrashedApks = lastCrashedApks + "\t" + newCrashedApk;
            } else {
                lastCrashedApks = newCrashedApk;
            }
            TrashPrefs.setCrashedApks(context, lastCrashedApks);
            TrashPrefs.setLastCrashedApk(context, null);
        }

        if (debug) Logger.logDebug(TAG, "crashedApks = " + lastCrashedApks);

        return apkSet;
    }

    /**
     * Two items count as the same when fileType, which buildApkItem fills with the archive's
     * version code, and byte size are equal; the package match comes from apkItemsByPackage in the
     * caller.
     */
    private static boolean isSameApk(ApkFileItem apkItem1, ApkFileItem apkItem2) {
        if (apkItem1.fileType == apkItem2.fileType) {
            if (apkItem1.size == apkItem2.size) {
                return true;
            }
        }
        return false;
    }


    /**
     * Parses the archive for package name, label, version, version name and icon, then records in
     * versionCode flags how it relates to the installed package. An unparseable archive gets flag
     * 1 and is not grouped. A package that is not installed throws NameNotFoundException inside
     * the try, and the item keeps the versionCode it was created with.
     */
    private ApkFileItem buildApkItem(File fileOrFolder) {
        PackageUtils.AppInfo appInfo = PackageUtils.getArchiveAppInfo(context, fileOrFolder.getPath());
        ApkFileItem apkItem = new ApkFileItem();
        apkItem.filePath = fileOrFolder.getPath();
        apkItem.size = fileOrFolder.length();

        if (appInfo == null) {
            apkItem.versionCode = 1;
            return apkItem;
        }

        apkItem.packageName = appInfo.packageName;
        apkItem.appName = appInfo.label;
        // From here fileType holds the archive's version code and apkPath its version name;
        // isSameApk and the whitelist check in recognizeApk rely on these.
        apkItem.fileType = appInfo.versionCode;
        apkItem.apkPath = appInfo.versionName;

        if (appInfo.icon != null) {
            apkItem.setIcon(appInfo.icon);
        }

        PackageManager pm = null;
        try {
            pm = SystemServiceUtils.getPackageManager(context);
            if (pm != null) {
                PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
                if (packageInfo != null) {
                    // 2: older than installed, 4: same as installed, 8: newer than installed
                    if (appInfo.versionCode < packageInfo.versionCode) {
                        apkItem.versionCode = 2;
                    } else if (appInfo.versionCode == packageInfo.versionCode) {
                        apkItem.versionCode = 4;
                    } else {
                        apkItem.versionCode = 8;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Only the first earlier copy with equal version code and size is flagged; every copy
        // stays in the list, so a third copy is again compared starting with the first.
        ArrayList<ApkFileItem> items = apkItemsByPackage.get(apkItem.packageName);
        if (items != null) {
            for (ApkFileItem item : items) {
                if (isSameApk(item, apkItem)) {
                    // mark both copies as duplicates
                    item.versionCode |= 0x10;

                    // Only the earlier copy also receives 0x20, which sets it apart from the copy
                    // found later.
                    item.versionCode |= 0x20;
                    apkItem.versionCode |= 0x10;
                    break;
                }
            }
        } else {
            items = new ArrayList<ApkFileItem>();
            apkItemsByPackage.put(apkItem.packageName, items);
        }
        items.add(apkItem);

        return apkItem;
    }

    /**
     * Returns null for APKs under a backup directory. An APK in the crashed list gets flag 1
     * without being parsed again. Otherwise the path is written to the last-crashed marker around
     * buildApkItem, so if parsing takes the process down the marker survives and loadCrashedApks
     * adds the path on the next scan.
     */
    private TrashItem recognizeApk(String relativePath, File fileOrFolder) {
        ApkFileItem apkItem = null;

        boolean ignore = isBackupDirPath(relativePath);
        if (!ignore) {
            Set<String> crashedApks = this.crashedApks;
            if (crashedApks == null) {
                crashedApks = loadCrashedApks();
                this.crashedApks = crashedApks;
            }
            if (crashedApks != null && crashedApks.contains(relativePath)) {
                apkItem = new ApkFileItem();
                apkItem.filePath = relativePath;
                apkItem.size = fileOrFolder.length();
                apkItem.versionCode = 1;
                if (debug) Logger.logDebug(TAG, "bad last crash apk = " + relativePath);
            } else {
                TrashPrefs.setLastCrashedApk(context, relativePath);
                apkItem = buildApkItem(fileOrFolder);
                TrashPrefs.setLastCrashedApk(context, null);
            }
        }

        if (apkItem == null) {
            return null;
        }

        // installed ends up false when the flags are nonzero but carry none of bits 1, 2 and 4,
        // e.g. 8 (newer than installed) or 0x18, and also when the whitelist maps this path to the
        // same version name. With flags 0x14 (same version, duplicate), 0x14 & 7 = 4, so only the
        // whitelist can clear it.
        HashMap<String, String> customMapping = apkMd5Map;
        boolean suggest = true;
        if (apkItem.versionCode == 0 || (apkItem.versionCode & 7) != 0) {
            if (customMapping != null && customMapping.containsKey(apkItem.filePath)) {
                String mapped = customMapping.get(apkItem.filePath);
                if (mapped != null && mapped.equals(apkItem.apkPath)) {
                    suggest = false;
                }
            }
        } else {
            suggest = false;
        }

        apkItem.installed = suggest;
        return apkItem;
    }

    /**
     * Plain item of one type; this class uses 2 for temp files, 1 for logs and 4 for empty
     * folders.
     */
    private TrashItem createTypedItem(int type, String path, long size) {
        TrashItem item = new TrashItem(type);
        item.filePath = path;
        item.size = size;
        return item;
    }


    /**
     * Copies the given fields into a new LargeFileItem; used for stray large files and for large
     * rule-listed folders.
     */
    private TrashItem newLargeFileItem(String filePath, String path, String name, int type,
                                       boolean selected2, long size) {
        LargeFileItem item = new LargeFileItem();
        item.filePath = filePath;
        item.path = path;
        item.name = name;
        item.type = type;
        item.selected2 = selected2;
        item.size = size;

        return item;
    }

    /**
     * Classifies one file by name in a fixed order: .apk, then .tmp or thumbs.db outside music
     * folders, then .log, then any file over 10485760 bytes (10 MiB). A .tmp file under a music
     * folder therefore falls through to the .log and size checks. Returns null when nothing
     * applies.
     */
    private TrashItem recognizeFile(File fileOrFolder) {
        if (debug) {
            Logger.logDebug(TAG, "recognizeFile:" + fileOrFolder.getPath());
        }

        TrashItem trashItem = null;
        String fileName = fileOrFolder.getName();
        String relativePath = fileOrFolder.getPath();
        currentPath = relativePath;

        if (fileName.endsWith(".apk")) {
            trashItem = recognizeApk(relativePath, fileOrFolder);
        } else if (!isMusicAppPath(relativePath) &&
                (fileName.endsWith(".tmp") || fileName.equalsIgnoreCase("thumbs.db"))) {
            trashItem = createTypedItem(2,
                    relativePath, fileOrFolder.length());
        } else if (fileName.endsWith(".log")) {
            trashItem = createTypedItem(1,
                    relativePath, fileOrFolder.length());
        } else if (fileOrFolder.length() > 10485760L) {
            // The classifier's result is copied with empty path and name, since no folder rule
            // describes a stray large file.
            LargeFileItem largeFile = FileTypeClassifier.fromFile(fileOrFolder);

            trashItem = newLargeFileItem(largeFile.filePath, "", "", largeFile.type,
                    largeFile.selected2, largeFile.size);
        }

        return trashItem;
    }

    /**
     * A folder stays off the empty-folder list when it is not writable or its path equals one of
     * skipDirNames directly under rootPath, ignoring case; deeper folders with those names are not
     * protected.
     */
    private boolean isProtected(File fileOrFolder) {
        if (!fileOrFolder.canWrite()) {
            if (debug) {
                Logger.logDebug(TAG, "no permission to delete: " +
                        fileOrFolder.getPath());
            }
            return true;
        }

        String fullPath = fileOrFolder.getPath();
        for (String spcDirName : skipDirNames) {
            String fullSkippedPath = new File(rootPath, spcDirName).getPath();

            if (fullPath.equalsIgnoreCase(fullSkippedPath)) {
                if (debug) {
                    Logger.logDebug(TAG, "found in empty folder skipped list: "
                            + fullPath);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for protected folders; every caller queues only non-null results.
     */
    private TrashItem createEmptyFolderItem(File fileOrFolder) {
        boolean skip = isProtected(fileOrFolder);
        if (skip) {
            return null;
        }
        return createTypedItem(4,
                fileOrFolder.getPath(), 0L);
    }

    /**
     * Always null, so thumbnail folders marked as handled yield no item and are neither descended
     * nor checked against large-folder rules.
     */
    private TrashItem createThumbnailItem(File folder) {
        return null;
    }

    /**
     * Gives back the group only if it collected an item, after copying the app's name, package and
     * type from its config; empty groups yield null and are not queued.
     */
    private TrashItem finalizeGroup(AppTrashItemGroup itemGroup) {
        TrashItem trashItem = null;
        if (!itemGroup.items.isEmpty()) {
            itemGroup.appName = itemGroup.groupInfo.appName;
            itemGroup.packageName = itemGroup.groupInfo.packageName;
            itemGroup.appType = itemGroup.groupInfo.appType;
            trashItem = itemGroup;
        }

        return trashItem;
    }

        /**
         * Handles folders that are special in a top-level walk (tree level 0), keyed by the parent
         * layer's depth, where depth 1 is a direct child of rootPath. Returns {handled, item};
         * when handled is false the caller falls back to rule matching. A grandchild ending in
         * /android/data starts a fresh layer at depth 1 with tree level 1, and the longer path at
         * depth 5 uses level 2, so rules in that subtree are looked up under those levels and no
         * special folders are checked inside it.
         */
        private Object[] scanSpecialFolder(File fileOrFolder, String fileName,
            int start, int end, int depth) {
        boolean skip = true;
        TrashItem trashItem = null;
        switch (depth) {

        case 1:
            if (".thumbnails".equalsIgnoreCase(fileName)) {
                trashItem = createThumbnailItem(fileOrFolder);
            } else {
                skip = false;
            }
            break;

        case 2:

            if (fileOrFolder.getPath()
                    .toLowerCase(Locale.ENGLISH)
                    .endsWith("/android/data")) {
                trashItem = scanLayers(fileOrFolder, 1, -1,
                        1, start, end);
            } else if ("/DCIM/.thumbnails".equalsIgnoreCase(fileOrFolder.getPath()
                    .substring(rootPath.length()))) {
                trashItem = createThumbnailItem(fileOrFolder);
            } else {
                skip = false;
            }
            break;

        case 3:
            if ("/DCIM/camera/.thumbnails".equalsIgnoreCase(fileOrFolder.getPath()
                    .substring(rootPath.length()))) {
                trashItem = createThumbnailItem(fileOrFolder);
            } else {
                skip = false;
            }
            break;
        case 5:
            if (fileOrFolder.getPath()
                    .toLowerCase(Locale.ENGLISH)
                    .endsWith("/storage/emulated/0/android/data")) {
                trashItem = scanLayers(fileOrFolder, 1, -1,
                        2, start, end);
            } else {
                skip = false;
            }
            break;

        default:
            skip = false;
            break;
        }

        return new Object[]{skip, trashItem};
    }

    /**
     * Builds one group per app config referenced by the matched rule, each narrowed by
     * filterByRoot to records for this rule. A config with root records becomes the main group, a
     * later one replacing an earlier one; the others form the list that scanAppTrash walks.
     * maxDepth is the largest depth over all configs, the main one included. Returns null while
     * configs are not loaded.
     */
    private ScanResult buildScanResult(AppScanTable.AppScanData current) {
        List<AppTrashItemGroup> appItemGroups = new ArrayList<AppTrashItemGroup>();
        AppTrashItemGroup mainGroup = null;

        SparseArray<AppInfoTable.AppInfo> allAppTrashInfo = appTrashConfigs;
        if (null == allAppTrashInfo) {
            return null;
        }

        int maxDepth = 0;
        for (int id : current.refIds) {
            AppInfoTable.AppInfo appInfo = allAppTrashInfo.get(id)
                    .filterByRoot(current.id);
            if (appInfo.rootRecords != null) {
                mainGroup = new AppTrashItemGroup(appInfo.packageName, context, appInfo);
            } else {
                appItemGroups.add(new AppTrashItemGroup(appInfo.packageName, context, appInfo));
            }
            if (maxDepth < appInfo.maxDepth) {
                maxDepth = appInfo.maxDepth;
            }
        }

        return new ScanResult(appItemGroups, mainGroup, maxDepth);
    }

    /**
     * Handles one rule-matched folder. When a main group exists the folder itself is trash, and
     * its first root record creates the item at once. The remaining groups then walk the folder's
     * contents and every non-empty group is queued. All results go to pendingItems, from which
     * scanLayers then takes the most recently queued item.
     */
    private void scanRoot(AppScanTable.AppScanData current, File fileOrFolder) {
        ScanResult scanResult = buildScanResult(current);
        if (scanResult == null) {
            return;
        }

        // checked if is trash path
        if (scanResult.mainGroup != null) {
            AppInfoTable.AppInfoRecord record = scanResult.mainGroup.groupInfo.rootRecords.get(0);
            addTrashItem(scanResult.mainGroup, fileOrFolder, scanResult.mainGroup.groupInfo, record, SystemClock.elapsedRealtime());
            TrashItem trashItem = finalizeGroup(scanResult.mainGroup);
            if (trashItem != null) {
                pendingItems.add(trashItem);
            }
            if (debug) {
                Logger.logDebug(TAG, "root is trash." + fileOrFolder.getPath());
            }
        }

        if (scanResult.groups.isEmpty()) {
            return;
        }

        // A fresh start time gives the group walk, including its APK scans, its own 90-second
        // budget.
        long startTime = SystemClock.elapsedRealtime();
        scanAppTrash(fileOrFolder, "", 1, scanResult.groups, scanResult.maxDepth, startTime);
        for (Iterator<AppTrashItemGroup> iterator = scanResult.groups.iterator(); iterator.hasNext();) {
            AppTrashItemGroup tmpGroup = iterator.next();
            TrashItem trashItem = finalizeGroup(tmpGroup);
            if (trashItem != null) {
                pendingItems.add(trashItem);
            }
            if (debug) {
                Logger.logDebug(TAG, "scanAppTrash." + fileOrFolder.getPath());
            }
        }
    }

    // Returns -3 when the folder was handled by app trash rules, -2 when no rule matches.
    private int matchRootPath(HashMap<String, AppScanTable.AppScanData> rootPathRules,
            String fileName, File fileOrFolder, int depth, int type, int start, int end) {
        if (debug) {
            Logger.logDebug(TAG, "compareRootPath " +
                    "layer=" + depth + "; type=" + type +
                    "; start=" + start + "; end=" + end +
                    " ; fileName=" + fileName);
        }

        currentPath = fileOrFolder.getPath();

        // Rule keys are lower-case folder names, so matching ignores the case of the name on disk.
        String key = fileName.toLowerCase(Locale.ENGLISH);
        AppScanTable.AppScanData current = rootPathRules.get(key);

        if (current != null) {
            if (current.refIds != null) {
                if (debug) {
                    Logger.logDebug(TAG, Arrays.toString(current.refIds) + ";"
                            + current.id);
                }
                scanRoot(current, fileOrFolder);

                // Each sub scan id names a further folder inside this one that gets its own app
                // trash pass when it exists, and only while rootPathTable is loaded.
                if (current.subScanIds != null) {
                    for (int subId : current.subScanIds) {
                        if (rootPathTable != null) {
                            AppScanTable.AppScanData sub = rootPathTable.getById(subId);
                            File subFolder = new File(fileOrFolder, sub.pathName);
                            if (subFolder.exists()) {
                                if (debug) {
                                    Logger.logDebug(TAG, "scanAppTrash. SUB:" + subFolder.getPath());
                                }
                                scanRoot(sub, subFolder);
                            }
                        }
                    }
                }
                // Removing the key keeps this rule from firing again for another entry of the same
                // map with the same lower-cased name.
                rootPathRules.remove(key);
                return -3;
            }

            // A rule without app references only narrows the search: its id becomes the rootId of
            // the child layer, whose rules are looked up under it.
            return current.id;
        }

        return -2;
    }

    /**
     * Exact, case-insensitive match of a path relative to rootPath; subfolders of a listed folder
     * do not match.
     */
    private boolean isCacheDir(final String relativePath) {
        for (String path : cacheDirs) {
            if (path.equalsIgnoreCase(relativePath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Measures the whole folder with IoUtils.getFileSize and reports it as a preselected type 6
     * item when it holds at least 10485760 bytes (10 MiB); the rule's name and description fill
     * path and name.
     */
    private LargeFileItem findLargeFile(LargeDirsTable.LargeDir parentDir, File fileOrFolder) {
        String relativePath = fileOrFolder.getPath();
        long fileSize = IoUtils.getFileSize(fileOrFolder);
        LargeFileItem trashItem = null;

        currentPath = relativePath;

        if (fileSize >= 10485760L) {
            trashItem = new LargeFileItem();
            trashItem.path = parentDir.dirName;
            trashItem.name = parentDir.dirDesc;
            trashItem.filePath = relativePath;
            trashItem.size = fileSize;
            trashItem.type = 6;
            trashItem.selected2 = true;
        }

        return trashItem;
    }

    private TrashItem nextLayerItem() {
        return scanLayers(null, 0, 0, 0, 0, 0);
    }

    /**
     * Core of the incremental walk. With a parent it pushes a layer for that directory, or returns
     * an empty-folder item without pushing when the listing is empty or null. Without a parent it
     * drops exhausted layers from the end and continues the last one. Entries are taken one by one
     * until an item turns up; subfolders recurse at once, so the item may come from deep below,
     * and new layers stay on the stack. Returns null once the current layer runs out, leaving its
     * parent for a later call.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private TrashItem scanLayers(File parentPath, int currentLayer, int rootId, int type,
            int start, int end) {
        LinkedList<ScanLayer> layers = layerStack;
        ScanLayer topLayer;
        if (parentPath != null) {
            topLayer = new ScanLayer(parentPath.list(), parentPath,
                                     type, currentLayer, rootId, start, end - start);
            if (topLayer.empty) {
                return createEmptyFolderItem(parentPath);
            }
            layers.add(topLayer);
        } else {
            while (true) {
                topLayer = layers.peekLast();
                if (topLayer == null) {
                    break;
                } else if (topLayer.pendingNames.isEmpty()) {
                    layers.removeLast();
                } else {
                    break;
                }
            }
            if (topLayer == null) {
                return null;
            }
        }

        // Folders deeper than 8 layers are neither descended nor matched; files there are still
        // classified.
        boolean checkAppPath = topLayer.depth <= 8;

        // Special folders are looked for only in the top-level walk of a root, tree level 0.
        boolean checkSpcDir = topLayer.treeLevel == 0;

        TrashItem trashItem = null;
        while (null != topLayer) {
            String fileName = topLayer.pendingNames.poll();
            if (null == fileName) {
                return trashItem;
            }
            File fileOrFolder = new File(topLayer.dirPath, fileName);
            if (debug) Logger.logDebug(TAG, "scan file:" + fileOrFolder.getPath());
            if (fileOrFolder.isFile()) {
                trashItem = recognizeFile(fileOrFolder);
            } else if (fileOrFolder.isDirectory() && checkAppPath) {
                if (debug) Logger.logDebug(TAG, "check dir:" + fileOrFolder.getPath());
                Object[] result = null;
                if (checkSpcDir) {
                    result = scanSpecialFolder(fileOrFolder, fileName, topLayer.startIndex,
                            topLayer.endIndex, topLayer.depth);
                }
                // An unhandled special check, or none, falls through to rule matching and descent.
                if (result != null && (Boolean) result[0]) {
                    trashItem = (TrashItem) result[1];
                } else {
                    int matchResult;
                    if (topLayer.rules != null) {
                        try {
                            matchResult = matchRootPath(topLayer.rules, fileName, fileOrFolder,
                                    topLayer.depth, topLayer.treeLevel, topLayer.startIndex,
                                    topLayer.startIndex + topLayer.step);
                        } catch (Throwable th) {
                            // A failure inside rule matching counts as no rule, so the folder is
                            // still walked normally.
                            matchResult = -2;
                        }
                    } else {
                        matchResult = -2;
                    }
                    // For -3 the folder was handled by scanRoot and is not descended; the newest
                    // queued item is returned now.
                    if (-3 == matchResult) {
                        trashItem = pendingItems.pollLast();
                    } else {
                        // Otherwise the folder is walked with its rootId (-2 for no rule) and
                        // given the parent's current progress slice, startIndex to startIndex +
                        // step.
                        trashItem = scanLayers(fileOrFolder, topLayer.depth + 1, matchResult, topLayer.treeLevel,
                                topLayer.startIndex, topLayer.startIndex + topLayer.step);
                    }

                    if (!isCacheDir(fileOrFolder.getPath().substring(rootPath.length()))) {
                        // Cache folders and large-folder rules are keyed by the path relative to
                        // rootPath, which assumes the folder path begins with rootPath. Items found
                        // here are queued behind anything the descent above produced.
                        LargeDirsTable.LargeDir parentDir = largeFileRules
                                                .get(fileOrFolder.getPath()
                                                        .substring(rootPath.length()));
                        if (parentDir != null) {
                            LargeFileItem largeFile = findLargeFile(parentDir, fileOrFolder);
                            if (largeFile != null) {
                                TrashItem largeFileItem = newLargeFileItem(largeFile.filePath, largeFile.path,
                                        largeFile.name, largeFile.type, largeFile.selected2, largeFile.size);
                                if (largeFileItem != null) {
                                    pendingItems.add(largeFileItem);
                                }
                            }
                        }
                    }
                }
            }

            // The parent advances before breaking on an item, so a resumed child layer later
            // reports values below it; the check keeps progress from moving back.
            int nextProgress = topLayer.nextProgress();
            if (progress < nextProgress) {
                progress = nextProgress;
            }

            // An item stops the loop; the layer keeps its remaining names for the next call.
            if (trashItem != null) {
                break;
            }
        }

        return trashItem;
    }

    /**
     * Marks the scan as running, state 1.
     */
    @Override
    public void onStart() {
        if (state != 1) {
            state = 1;
        }
    }

    /**
     * One step of the scan per call. The first call only loads tables and returns null. Later
     * calls return, in order of preference, a queued item, the next item of the saved walk, or the
     * first item from the next roots, and each returned item is also recorded through addItem.
     * When all are exhausted the resources are released and null is returned.
     */
    @Override
    public TrashItem nextItem() {
        TrashItem trashItem = null;

        if (needsInit) {
            rootIndex = 0;
            if (packageFilter == null) {
                progressStep = 0;
            } else {
                // Each root gets an equal, rounded share of 100; 3 roots give 33 each, so their
                // slices are 0-33, 33-66 and 66-99 until release sets 100.
                progressStep = Math.round(100.0F / packageFilter.length);
            }

            AppDataDbOpenHelper dbHelper = null;

            // Failures in this block are swallowed; whichever table failed stays null and the walk
            // then runs with fewer rules.
            try {
                dbHelper = new AppDataDbOpenHelper(context);
                // Without the rule tables no walk is done; releaseResource still caches the empty
                // result and marks the scan finished.
                if (!dbHelper.checkTables()) {
                    if (debug) Logger.logDebug(TAG, "Table not existed, so end scan Sdcard!");
                    dbHelper.close();
                    releaseResource();
                    return null;
                }
                rootPathTable = new AppScanTable(dbHelper).loadScanTree();
                appTrashConfigs = new AppInfoTable(dbHelper, context).getAllAppInfos();
                extraNames = new AppCacheTable(dbHelper).getAllMessages();
            } catch (Throwable th) {

            }
            sizeCalculator = FileSizeCache.getInstance();

            // The whitelist helper is released right after the query; only the returned map is
            // kept.
            apkMd5Map = ApkWhiteListDbHelper.getInstance(context).queryWhiteList();

            ApkWhiteListDbHelper.release();

            try {
                // dbHelper is null here if it failed to open; any failure leaves an empty map. The
                // helper is closed only after this last query.
                largeFileRules = new LargeDirsTable(dbHelper).loadAll();
            } catch (SQLiteException e) {
                largeFileRules = new HashMap<String, LargeDirsTable.LargeDir>();
                if (debug) e.printStackTrace();
            } catch (Throwable t) {
                largeFileRules = new HashMap<String, LargeDirsTable.LargeDir>();
                if (debug) t.printStackTrace();
            } finally {
                if (null != dbHelper) {
                    dbHelper.close();
                }
            }

            needsInit = false;
            progress = 1;
            return null;
        }

        // Queued side results come first, so items found earlier are handed out before the walk
        // advances.
        trashItem = pendingItems.poll();
        if (trashItem != null) {
            addItem(trashItem);
            return trashItem;
        }

        // nextLayerItem returns null both when the stack is empty and when only the current layer
        // ran out, so it is called until the stack is empty.
        do {
            trashItem = nextLayerItem();
            if (trashItem != null) {
                addItem(trashItem);
                return trashItem;
            }
        } while (!layerStack.isEmpty());

        String[] filters = packageFilter;
        // Roots are started one after another until one yields an item; a root that yields nothing
        // just advances rootIndex.
        while (trashItem == null && filters != null && rootIndex < filters.length) {
            int start = rootIndex * progressStep;
            rootPath = filters[rootIndex];
            trashItem = scanLayers(new File(rootPath), 1, -1,
                                   0, start, start + progressStep);
            rootIndex++;
        }

        if (trashItem == null) {
            // a large folder queued by the last folders is still handed out
            trashItem = pendingItems.poll();
        }
        if (trashItem == null) {
            releaseResource();
        } else {
            addItem(trashItem);
        }

        if (debug) Logger.logDebug(TAG, "trashItem=" + trashItem);

        return trashItem;
    }

    /**
     * An app group is merged into an earlier group with the same groupId instead of being listed
     * twice; every other item goes to the superclass.
     */
    @Override
    protected void addItem(TrashItem newItem) {
        if (newItem instanceof AppTrashItemGroup) {
            AppTrashItemGroup group = (AppTrashItemGroup) newItem;
            for (TrashItem item : items) {
                if (item instanceof AppTrashItemGroup) {
                    AppTrashItemGroup itemGroup = (AppTrashItemGroup) item;
                    if (itemGroup.groupId == group.groupId) {
                        itemGroup.addGroup(group);
                        return;
                    }
                }
            }
        }

        super.addItem(newItem);
    }

    /**
     * Ends the scan: drops tables and caches, persists the size cache if it changed, empties the
     * queues and layer stack, stores the collected items in TrashScanCache, and sets state 2 with
     * progress 100.
     */
    private void releaseResource() {

        if (debug) Logger.logDebug(TAG, "END: releaseResource");
        rootPathTable = null;
        extraNames = null;
        appTrashConfigs = null;
        pathHasher = null;
        FileSizeCache cache = sizeCalculator;
        if (cache != null) {
            cache.persistIfDirty();
        }
        sizeCalculator = null;
        apkItemsByPackage.clear();
        pendingItems.clear();
        layerStack.clear();
        if (largeFileRules != null) {
            largeFileRules.clear();
        }

        TrashScanCache.cacheScanResult(items);

        state = 2;
        progress = 100;
    }

    /**
     * Size callbacks only update currentPath, so the reported path follows the file being
     * measured.
     */
    @Override
    public void onItemDetail(final int flags, final String detail,
            final long itemSize, final int timeSpent) {
        currentPath = detail;
    }

    /**
     * Result of buildScanResult: the optional main group marking the matched folder itself as
     * trash, the groups to match below it, and their largest depth.
     */
    private class ScanResult {

        AppTrashItemGroup mainGroup;

        List<AppTrashItemGroup> groups;

        int maxDepth;

        ScanResult(List<AppTrashItemGroup> itemGroups, AppTrashItemGroup mainGroup,
                          int maxDepth) {
            this.groups = itemGroups;
            this.mainGroup = mainGroup;
            this.maxDepth = maxDepth;
        }
    }

    /**
     * One directory being read: its remaining names, depth, tree level, rule map, and its slice of
     * the progress range from startIndex to endIndex.
     */
    private class ScanLayer {
        String dirPath;
        int depth;
        LinkedList<String> pendingNames;
        int startIndex;
        int endIndex;
        int treeLevel;
        int step;
        HashMap<String, AppScanTable.AppScanData> rules;
        boolean empty;

        /**
         * An empty or null listing only sets empty and leaves every other field unset; scanLayers
         * checks that flag before pushing.
         */
        ScanLayer(String[] fileNames, File parentPath,
                         int type, int layer, int rootId, int start, int count) {
            if (null == fileNames || fileNames.length == 0) {
                empty = true;
                return;
            }

            pendingNames = new LinkedList<String>();
            Collections.addAll(pendingNames, fileNames);

            this.dirPath = parentPath.getPath();
            if (debug) {
                Logger.logDebug(TAG, "ScanLayerCache:" + dirPath + "," + rootId);
                Logger.logDebug(TAG, Arrays.toString(fileNames));
            }
            depth = layer;
            treeLevel = type;

            // rootId -2 means the parent matched no rule, so the layer gets no rules and
            // matchRootPath is not tried inside it.
            if (-2 != rootId) {
                if (rootPathTable != null) {
                    rules = rootPathTable.findByKeys(layer, type, rootId);
                    if (debug) Logger.logDebug(TAG, rules.toString());
                }
            }

            startIndex = start;
            endIndex = start + count;

            // Each entry advances progress by an equal share of the slice, at least 1; a slice of
            // 33 over 4 entries gives floor(8.25) = 8, and a slice of 5 over 20 entries gives 0,
            // raised to 1.
            int effectiveSize = (int) Math.floor((float) count / fileNames.length);
            if (effectiveSize == 0) {
                effectiveSize = 1;
            }
            step = effectiveSize;
        }

        /**
         * Moves startIndex one step forward, capped at endIndex, and returns it; starting at 0
         * with step 8 and endIndex 33 the values are 8, 16, 24, 32, then 33.
         */
        int nextProgress() {
            int sp = startIndex + step;
            if (sp > endIndex) {
                sp = endIndex;
            }
            startIndex = sp;
            return sp;
        }
    }
}
