/*
 * Matches directories on external storage against per-app rule records and gathers the hits into
 * AppTrashItemGroup results. scan takes a SparseArray of AppInfo rules keyed by path id.
 * doScanByWinScope first checks each app's root record under every storage directory through
 * parseRootGroup. When the rule allows depth, it then walks three candidate bases per storage root
 * with scanDirectory and merges the groups through scanSub. Matching compares TrashPathEncoder
 * hashes of relative paths with the records' hashes, and composeAppTrashData turns each hit into
 * an AppTrashItem sized by the subclass's getFileSize.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.tvshield.trash.TrashPathEncoder;
import com.baidu.tvshield.x37.trash.common.Logger;
import com.baidu.tvshield.x37.trash.database.AppInfoTable.AppInfo;
import com.baidu.tvshield.x37.trash.database.AppInfoTable.AppInfoRecord;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.net.ArrayMap;
import com.baidu.tvshield.x37.trash.database.AppCacheTable;
import com.baidu.tvshield.x37.trash.database.AppDataDbOpenHelper;
import com.baidu.tvshield.x37.trash.database.AppInfoTable;
import com.baidu.tvshield.x37.trash.database.AppScanTable;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class AbstractTrashScanner<T extends Serializable> extends TrashScanner {

    /**
     * Rule tables the subclass must open and assign before scan runs; here itemRules builds
     * directory paths from ids and pathRules supplies description strings, while groupRules is not
     * read in this class.
     */
    protected AppInfoTable groupRules;
    protected AppScanTable itemRules;
    protected AppCacheTable pathRules;

    /**
     * Opened, used to create the tables and closed by the subclass; nothing in this class touches
     * it.
     */
    protected AppDataDbOpenHelper database;

    /**
     * When true, scanDirectory abandons a walk that has run more than 90 seconds since its scanSub
     * call began; the single lookups in parseRootGroup are not timed.
     */
    protected boolean checkTimeout;
    protected static final boolean DEBUG = debug;
    /**
     * Memo of id to description string from pathRules, kept for the scanner's lifetime and shared
     * by both description lookups in composeAppTrashData.
     */
    private ArrayMap<Integer, String> pathCache = new ArrayMap<>();

    public AbstractTrashScanner(Context context, String[] trashDirs) {
        super(context, trashDirs);
    }

    /**
     * Tries pathCache first and falls back to pathRules; only non-null answers are stored, so an
     * id the table lacks is queried again on every call.
     */
    private String resolvePath(int relativeId) {
        String relativePath = pathCache.get(relativeId);
        if (relativePath == null) {
            relativePath = pathRules.getMessage(relativeId);
            if (relativePath != null) {
                pathCache.put(relativeId, relativePath);
            }
        }
        return relativePath;
    }

    /**
     * Builds one AppTrashItem for a matched path from the app's AppInfo and the matching record,
     * appends it to group and adds its size to group.size; a size of 0 from getFileSize drops the
     * match entirely.
     */
    private void composeAppTrashData(AppTrashItemGroup group,
            File filePath, AppInfo appInfo,
            final AppInfoRecord fileInfo) {

        String fullFilePath = filePath.getPath();
        currentPath = fullFilePath;

        final int fileType = fileInfo.fileType;
        final int cleanSuggest = fileInfo.cleanSuggest;
        final int deleteInvalidDays = fileInfo.deleteInvalidDays;
        currentPath = fullFilePath;

        final long resFileSize = getFileSize(filePath, cleanSuggest);

        if (DEBUG) {
            Logger.logDebug("T_SCN.AA", "composeAppTrashData:" + appInfo.appName + ":"
                    + filePath.getPath() + ":size=" + resFileSize);
        }
        // -2 is what getFileSize returns when the size is not measured at match time, so it must
        // still count as a hit; its size joins the group total once it is measured.
        if (-2L == resFileSize || 0L != resFileSize) {
            final AppTrashItem item
                    = new AppTrashItem(group.trashType);
            item.groupId = appInfo.id;
            item.appType = appInfo.appType;
            item.appName = appInfo.appName;
            item.packageName = appInfo.packageName;
            // Both descriptions are ids into the same pathRules table, resolved through the cache.
            item.pathDesc = resolvePath(fileInfo.pathDescId);
            item.fileType = fileType;
            item.groupType = cleanSuggest;
            item.extraDesc = resolvePath(fileInfo.deleteEffectId);
            item.subType = deleteInvalidDays;
            item.category = fileInfo.uninstallSuggest;
            item.filePath = fullFilePath;
            item.size = resFileSize;

            if (-2L != resFileSize) {
                group.size += resFileSize;
            }
            group.items.add(item);
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA", "composeAppTrashData: DESC=" + item.pathDesc);
            }
        }
    }

    /**
     * Recursively walks the subdirectories of dir, depth 1 being dir's direct children, and tries
     * to match each one first against the wildcard detachedRecords and then against the exact-hash
     * recordsByDepth list for the current depth. A matched directory becomes an item and is not
     * descended into; an unmatched one is descended only while some record remains. relativePath
     * runs from the walk's base with a leading slash, e.g. "/a/b" at depth 2.
     */
    private void scanDirectory(File dir, String relativePath,
            TrashPathEncoder pathEncoder, int depth, AppTrashItemGroup group, long startTime) {
        // stop when the scan has run too long
        if (checkTimeout && (SystemClock.elapsedRealtime() - startTime) > 90000L) {
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA", "try find scan time overdue! relativeParent:" + relativePath);
            }
            return;
        }

        // stop past the maximum depth
        if (depth > group.groupInfo.maxDepth) {
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA", "layer:" + depth + " > appInfo.maxDepth:" + group.groupInfo.maxDepth);
            }
            return;
        }

        final String[] filelist = dir.list();
        // list() gives null for an unreadable directory, which is treated like an empty one.
        if (filelist == null || filelist.length == 0) {
            return;
        }

        for (String curFolder : filelist) {
            final File subdir = new File(dir, curFolder);
            if (!subdir.isDirectory()) {
                // only scan directory
                continue;
            }

            String tempPath = relativePath + "/" + curFolder;
            boolean hasFound = false;

            // find item from detachedRecords
            for (final AppInfoRecord fileInfo : group.groupInfo.detachedRecords) {
                final int ruleDepth = fileInfo.depth;
                // The record's depth is read as a negative offset: segment -ruleDepth of the path
                // becomes the wildcard, so the record is only tried when that segment lies above
                // the current level; at depth 2 only ruleDepth values above -2 pass.
                if (ruleDepth <= -depth) {
                    //过滤不合规则的hashCode
                    if (DEBUG) {
                        Logger.logDebug("T_SCN.AA", "depth:" + ruleDepth + " <= -layer:" + -depth + ";hashCode=" + fileInfo.contentHash);
                    }
                    continue;
                }

                String[] parts = tempPath.split("/");
                parts[-ruleDepth] = "*";

                StringBuilder parentPathBuilder = new StringBuilder(tempPath.length());
                for (String str : parts) {
                    parentPathBuilder.append(str);
                    parentPathBuilder.append("/");
                }
                // The slash appended after the last part is cut off before hashing, so the string
                // has the same shape as tempPath.
                int tempPathHashCode = pathEncoder.encode(parentPathBuilder.substring(0, parentPathBuilder.length() - 1));
                // Detached records stay in their list after a hit, so one record can match several
                // directories.
                if (tempPathHashCode == fileInfo.contentHash) {
                    composeAppTrashData(group, subdir, group.groupInfo, fileInfo);
                    hasFound = true;
                    break;
                }
            }

            // find item from recordsByDepth
            if (!hasFound) {
                // A binary search needs each depth list ordered by hash; removing the matched
                // element below keeps that order.
                final ArrayList<AppInfoRecord> itemList = group.groupInfo.recordsByDepth.get(depth);
                if (itemList != null) {
                    final int subPathHash = pathEncoder.encode(tempPath);
                    final int hashIndex = AppInfoRecord.binarySearchByHash(itemList,
                            subPathHash);

                    if (hashIndex >= 0) {
                        composeAppTrashData(group, subdir, group.groupInfo,
                                itemList.get(hashIndex));
                        // A depth record matches at most one directory: it is removed after its
                        // hit, and the depth key is dropped once its list is empty so the
                        // emptiness check below can see when nothing is left.
                        itemList.remove(hashIndex);

                        if (itemList.size() == 0) {
                            group.groupInfo.recordsByDepth.remove(depth);
                        }
                        hasFound = true;
                        if (DEBUG) {
                            Logger.logDebug("T_SCN.AA", "compareSubPath result ok");
                        }
                    }
                }
            }

            if (!hasFound) {
                // Only unmatched directories are descended, and only while records of either kind
                // remain; otherwise the remaining siblings are skipped as well.
                if (!group.groupInfo.detachedRecords.isEmpty()
                        || group.groupInfo.recordsByDepth.size() != 0) {
                    scanDirectory(subdir, tempPath, pathEncoder, depth + 1, group, startTime);
                } else {
                    // all records matched, nothing left to search
                    break;
                }
            }
        }
    }

    /**
     * Returns null for a group with no items so callers can tell a miss from a hit; otherwise
     * copies the app's name, package and type from groupInfo onto the group.
     */
    private AppTrashItemGroup finishGroup(
            AppTrashItemGroup group) {
        if (group.items.isEmpty()) {
            return null;
        } else {
            group.appName = group.groupInfo.appName;
            group.packageName = group.groupInfo.packageName;
            group.appType = group.groupInfo.appType;
            return group;
        }
    }

    /**
     * Uses only the first of the app's rootRecords: for every storage directory it builds
     * storagePath plus itemRules.buildPath(rootId), turns that into an item through
     * composeAppTrashData and merges the non-empty per-directory groups. Returns null when the app
     * has no root records or no directory produced an item.
     */
    private AppTrashItemGroup parseRootGroup(
            AppInfo appInfo, String[] trashDirs) {
        if (appInfo.rootRecords == null) {
            return null;
        }
        final AppInfoRecord fileInfo = appInfo.rootRecords.get(0);
        if (DEBUG) {
            Logger.logDebug("T_SCN.AA", "parseRootGroup:" + appInfo.rootRecords.get(0));
        }
        AppTrashItemGroup realGroup = null;
        for (final String storagePath : trashDirs) {
            final AppTrashItemGroup group = new AppTrashItemGroup(appInfo.packageName, context, appInfo);
            final String refPath = itemRules.buildPath(fileInfo.rootId);
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA", "queryRootPath refPath=" + refPath);
            }
            composeAppTrashData(group, new File(storagePath, refPath), group.groupInfo, fileInfo);

            final AppTrashItemGroup resultGroup;
            resultGroup = finishGroup(group);

            if (resultGroup == null) {
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA", "rootGroup is null");
                }
                continue;
            }

            if (realGroup == null) {
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA",
                            "Found TrashGroup: size = " + resultGroup.items.size());
                }
                realGroup = resultGroup;
            } else {
                // Later hits are folded into the first group found, so the result keeps that
                // group's identity.
                realGroup.addGroup(resultGroup);
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA",
                            "Merge TrashGroup: size = " + realGroup.items.size());
                }
            }
        }
        if (DEBUG) {
            String logStr = realGroup != null ? (realGroup.appName + ":" + realGroup.filePath) : null;
            Logger.logDebug("T_SCN.AA", "realGroup is " + logStr);
        }
        return realGroup;
    }
/**
     * 指定包名特征扫描的具体路径
     *
     */
    protected TrashItem scan(SparseArray<AppInfo> rootAppInfos, T param) {
        TrashItem trashItem = null;
        if (rootAppInfos.size() != 0) {
            trashItem = doScanByWinScope(rootAppInfos, param);
        }

        // update trashItem with key
        if (trashItem == null) {
            trashItem = new TrashItem(0);
            attachKey(trashItem, param);
        }

        if (DEBUG) {
            Logger.logDebug("T_SCN.AA", "Result trashItem=" + trashItem.appName
                    + ":" + trashItem.trashType);
        }
        return trashItem;
    }

    /**
     * 根据windowscope，扫描appInfos
     */
    private TrashItem doScanByWinScope(SparseArray<AppInfo> rootAppInfos, T param) {
        AppInfo appInfo;
        int pathDescId;
        AppTrashItemGroup rootGroup, targetGroup = null;

        String scanItemPath;
        // The inherited packageFilter array serves as the list of storage roots for both root
        // records and directory walks.
        String[] rootPathArray = this.packageFilter;
        TrashPathEncoder pathEncoder;

        pathEncoder = new TrashPathEncoder();

        for (int idx = 0, len = rootAppInfos.size(); idx < len; idx++) {
            appInfo = rootAppInfos.valueAt(idx);
            rootGroup = parseRootGroup(appInfo, rootPathArray);
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA", "after parseRootGroup: " + rootGroup + ": appInfo.maxDepth=" + appInfo.maxDepth);
            }

            if (appInfo.maxDepth > 0) {
                // The SparseArray key is the path id of the directory to walk for this rule.
                pathDescId = rootAppInfos.keyAt(idx);
                scanItemPath = itemRules.buildPath(pathDescId);
                if (DEBUG) {
                    Logger.logDebug("T_SCN.AA", "queryRootPath by " + pathDescId + ":path=" + scanItemPath);
                }

                // An empty path means there is no directory to walk for this entry; its root group
                // is still merged below.
                if (!TextUtils.isEmpty(scanItemPath)) {
                    File scanItem;
                    AppTrashItemGroup androidGroup = null, androidoGroup = null;
                    for (String rootPath : rootPathArray) {
                        scanItem = new File(rootPath, scanItemPath);
                        androidGroup = scanSub(scanItem, pathEncoder, appInfo, rootGroup);
                        // Each root is tried with three bases; for root "/mnt/usb" and path
                        // "com.x" these are "/mnt/usb/com.x", "/mnt/usb/android/data/com.x" and
                        // "/mnt/usb/storage/emulated/0/android/data/com.x". Each scanSub receives
                        // the previous result, so hits from all bases and, through rootGroup, from
                        // earlier roots accumulate in one group.
                        scanItem = new File(new File(rootPath, "/android/data"), scanItemPath);
                        androidoGroup = scanSub(scanItem, pathEncoder, appInfo, androidGroup);
                        scanItem = new File(new File(rootPath, "/storage/emulated/0/android/data"), scanItemPath);
                        rootGroup = scanSub(scanItem, pathEncoder, appInfo, androidoGroup);
                    }
                }
            }

            if (rootGroup != null) {
                if (targetGroup == null) {
                    targetGroup = rootGroup;
                } else {
                    targetGroup.addGroup(rootGroup);
                    rootGroup = null;
                }
            }
        }
        return targetGroup;
    }

    /**
     * Walks one base directory into a fresh group with its own 90-second timer and merges any hits
     * into targetGroup; a walk with no hits returns targetGroup unchanged, which may be null.
     */
    private AppTrashItemGroup scanSub(File scanItemPath, TrashPathEncoder pathEncoder,
    AppInfo appInfo, AppTrashItemGroup targetGroup) {
        if (DEBUG) {
            Logger.logDebug("T_SCN.AA", "scanSub:" + scanItemPath.getPath());
        }

        AppTrashItemGroup group = new AppTrashItemGroup(appInfo.packageName, context, appInfo);

        scanDirectory(scanItemPath, "", pathEncoder, 1,
                group, SystemClock.elapsedRealtime());

        AppTrashItemGroup rootGroup = finishGroup(group);

        if (rootGroup == null) {
            return targetGroup;
        }

        if (targetGroup == null) {
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA",
                        "Found TrashGroup: size = " + rootGroup.items.size());
            }
            return rootGroup;
        } else {
            if (DEBUG) {
                Logger.logDebug("T_SCN.AA",
                        "Merge TrashGroup: size = " + targetGroup.items.size());
            }
            targetGroup.addGroup(rootGroup);
            rootGroup = null;
            return targetGroup;
        }
    }

    @Override
    public void onStart() {
        // Moves state to 1; repeated calls change nothing.
        if (1 != state) {
            state = 1;
        }
    }

    /**
     * Lets the subclass label the empty result of scan with the scan's param.
     */
    protected abstract void attachKey(TrashItem trashItem, T param);

    /**
     * Size for a matched path: 0 discards the match, -2 keeps it without adding to the group
     * total; useFlag receives the record's cleanSuggest.
     */
    protected abstract long getFileSize(File filePath, int useFlag);
}
