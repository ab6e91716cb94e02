/*
 * Scans storage roots for files an app leaves behind, driven by per-app rules from the trash
 * index. For each rule set, resolveItem first has parseRootGroup check one root path under each
 * storage root, then has scanSub walk the sub-trees with scanDirectory. scanDirectory matches each
 * directory's hashed relative path against wildcard rules and per-layer rules. Each match becomes
 * an AppTrashItem through composeItem, whose text fields come from lookup through a per-instance
 * cache. Non-empty groups are merged into one result, and when none is found a subclass fills a
 * placeholder TrashItem instead.
 */
package com.baidu.tvshield.x37.trash.scan;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.tvshield.cleanup.trash.TrashPathEncoder;
import com.baidu.tvshield.x37.trash.db.AppTrashIndex;
import com.baidu.tvshield.x37.trash.db.AppTrashIndex.AppScanRule;
import com.baidu.tvshield.x37.trash.db.AppTrashIndex.PathRule;
import com.baidu.tvshield.x37.trash.db.AppTrashLookup;
import com.baidu.tvshield.x37.trash.db.PathMapper;
import com.baidu.tvshield.x37.trash.db.TrashDatabase;
import com.baidu.tvshield.x37.trash.item.AppTrashItem;
import com.baidu.tvshield.x37.trash.item.AppTrashItemGroup;
import com.baidu.tvshield.x37.trash.item.TrashItem;
import com.baidu.tvshield.x37.trash.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * APP垃圾扫描基类，主要扫描APP出来的垃圾，其中T是APP扫描单位标记。比如Package包名，比如某种扫描序号，比如APP类型等。
 * 
 */
public abstract class AppTrashScanner<T extends Serializable> extends
		BaseTrashScanner {
	protected AppTrashIndex index;
	protected TrashDatabase database;
	protected AppTrashLookup lookup;
	protected PathMapper pathMapper;
	/**
	 * Maps text ids to strings from lookup for the scanner's lifetime; only non-null results are
	 * stored, so a missing id is queried again on every call.
	 */
	private ArrayMap<Integer, String> pathCache = new ArrayMap<Integer, String>();
	/**
	 * When true, scanDirectory stops once 90 seconds have passed since the start time it is given,
	 * and scanSub sets that start time anew for each base directory.
	 */
	protected boolean limitScanTime;

	public AppTrashScanner(Context c, String[] paths) {
		super(c, paths);
	}

	private String queryPathByCacheOrDB(int pathId) {
		String path = pathCache.get(pathId);
		if (path == null) {
			path = lookup.queryText(pathId);
			if (path != null)
				pathCache.put(pathId, path);
		}
		return path;
	}

	private void composeItem(AppTrashItemGroup group, File file,
			AppScanRule appInfo, PathRule actionRule) {
		final String filePath = file.getPath();
		// Records the file being measured in the base class's currentPath field before the size
		// call.
		currentPath = filePath;
		final int fileType = actionRule.fileType,
				appCategory = actionRule.appCategory,
				deleteMode = actionRule.deleteMode;
		long size = getFileSize(file, appCategory);
		if (debug)
			Logger.debug("T_SCN.AA", "composeAppTrashData:" + appInfo.appName + ":"
					+ file.getPath() + ":size=" + size);
		// A size of 0 drops the file; -2 and any other nonzero value produce an item, and that
		// value is added to the group total as it is.
		if (-2L == size || 0L != size) {
			AppTrashItem item = new AppTrashItem(group.trashType);
			item.groupId = appInfo.groupId;
			item.appType = appInfo.appType;
			item.appName = appInfo.appName;
			item.pkgName = appInfo.pkgName;
			item.pathDescription = queryPathByCacheOrDB(actionRule.descriptionId);
			item.fileType = fileType;
			item.appCategory = appCategory;
			item.appVersion = queryPathByCacheOrDB(actionRule.versionId);
			item.deleteMode = deleteMode;
			item.cacheCategory = actionRule.cacheCategory;
			item.filePath = filePath;
			item.size = size;
			group.size += size;
			group.items.add(item);
			if (debug)
				Logger.debug("T_SCN.AA", "composeAppTrashData: DESC="
						+ item.pathDescription);
		}
	}

	/**
	 * 递归扫描目录，按规则匹配其中的子目录
	 * 
	 * @param group
	 * @param layer
	 *            扫描深度，用来标记当前num搜索深度
	 */
	private void scanDirectory(File path, String relativeNode,
			TrashPathEncoder pathEncoder, int layer, AppTrashItemGroup group,
			long time) {
		if (limitScanTime
				&& SystemClock.elapsedRealtime() - time > 90000L) {
			if (debug) {
				Logger.debug("T_SCN.AA", "try find scan time overdue! relativeParent:"
						+ relativeNode);
			}
			return;
		}

		// Layer starts at 1 in scanSub, so with maxDepth 2 the children and grandchildren of the
		// base are tested, and layer 3 returns here.
		if (layer > group.groupInfo.maxDepth) { // 如果当前搜索深度大于规则的最大深度
			if (debug)
				Logger.debug("T_SCN.AA", "layer:" + layer + " > appInfo.maxDepth:"
						+ group.groupInfo.maxDepth);
			return;
		}
		String[] children = path.list();
		if (children == null || children.length == 0) {
			return;
		}
		File child;
		// Only directories are examined; plain files in the tree never produce items here.
		children: for (String file : children) {
			child = new File(path, file);

			if (child.isDirectory()) { // 如果当前路径是文件夹就需要递归处理
				// relativeParent always starts with "/", because the top call passes "", so
				// splitting it yields an empty first node.
				String relativeParent = relativeNode + "/" + file;
				StringBuilder pathBuffer = new StringBuilder(
						relativeParent.length());

				// 先尝试是否有可以替换*的规则
				boolean isFind = false;
				for (PathRule actionRule : group.groupInfo.wildcardRules) {
					int depth = actionRule.depth; // 获取当前深度额度规则的深度
					if (depth <= -layer) {
						if (debug) {
							Logger.debug("T_SCN.AA", "depth:" + depth + " <= -layer:"
									+ -layer + ";hashCode=" + actionRule.pathHash);
						}
						continue;
					}

					// 每条规则都从原始路径节点开始替换
					String[] nodes = relativeParent.split("/");
					nodes[-depth] = "*";
					// The buffer is reset for each rule and joined with a trailing "/", which is
					// trimmed before encoding.
					pathBuffer.setLength(0);
					for (String node : nodes) {
						pathBuffer.append(node).append("/");
					}
					if (pathEncoder.encode(pathBuffer.substring(0,
							pathBuffer.length() - 1)) == actionRule.pathHash) {
						// 找到了就可以直接composeItem跳到下一级
						isFind = true;
						composeItem(group, child, group.groupInfo, actionRule);
						// The first matching wildcard rule wins; wildcard rules are not removed,
						// so they can match again at other directories.
						break;
					}
				}
				if (!isFind) {
					// Exact rules are keyed by layer and found by the encoded relative path. A
					// matched rule is removed from group.groupInfo.layerRules, so it cannot
					// produce a second item while that list stays in use.
					ArrayList<PathRule> actionRuleLis = group.groupInfo.layerRules.get(layer);
					if (actionRuleLis != null) {
						int index = PathRule.indexOf(
								actionRuleLis,
								pathEncoder.encode(relativeParent));
						if (index >= 0) {
							isFind = true;
							composeItem(group, child, group.groupInfo,
									actionRuleLis.get(index));
							actionRuleLis.remove(index);
							// Dropping the empty list's key lets layerRules.size() reach 0 for the
							// check below.
							if (actionRuleLis.size() == 0) {
								group.groupInfo.layerRules.remove(layer);
							}
							if (debug)
								Logger.debug("T_SCN.AA", "compareSubPath result ok");
						}
					}
				}
				// A matched directory is taken whole and is not descended into.
				if (!isFind) { // 找不到就递归处理当前children层级
					if (group.groupInfo.wildcardRules.isEmpty()
							&& group.groupInfo.layerRules.size() == 0) {
						// Once no rules remain, nothing further can match, so the remaining
						// siblings are skipped as well.
						break children;
					}
					scanDirectory(child, relativeParent, pathEncoder,
							layer + 1, group, time);
				} // end isFind
			}// end isDirectory
		} // end for
	}

	/**
	 * Returns null for a group without items so callers can skip it; otherwise it copies the app
	 * identity from groupInfo onto the group.
	 */
	private AppTrashItemGroup finalizeGroup(AppTrashItemGroup group) {
		if (group.items.isEmpty()) {
			group = null;
		} else {
			group.appName = group.groupInfo.appName;
			group.pkgName = group.groupInfo.pkgName;
			group.appType = group.groupInfo.appType;
		}
		return group;
	}

	private AppTrashItemGroup parseRootGroup(AppScanRule appInfo,
			String[] paths) {
		AppTrashItemGroup group = null;
		AppTrashItemGroup realGroup = null;
		if (appInfo.rootRules != null) {
			// Only the first root rule is used. Each storage root yields its own group, and the
			// later groups are merged into the first non-empty one.
			PathRule actionRule = appInfo.rootRules.get(0);
			if (debug) {
				Logger.debug("T_SCN.AA", "parseRootGroup:" + appInfo.rootRules.get(0));
			}
			for (String filePath : paths) {
				group = new AppTrashItemGroup(appInfo.pkgName, context, appInfo);
				String refPath = pathMapper.queryPath(actionRule.rootPathId);
				if (debug)
					Logger.debug("T_SCN.AA", "queryRootPath refPath=" + refPath);
				File file = new File(filePath, refPath);
				composeItem(group, file, group.groupInfo, actionRule);

				group = finalizeGroup(group);
				if (group == null) {
					if (debug)
						Logger.debug("T_SCN.AA", "rootGroup is null");
					continue;
				}
				if (realGroup == null) {
					realGroup = group;
					if (debug)
						Logger.debug("T_SCN.AA", "Found TrashGroup: size = "
								+ realGroup.items.size());

				} else {
					realGroup.merge(group);
					if (debug)
						Logger.debug("T_SCN.AA", "Merge TrashGroup: size = "
								+ realGroup.items.size());
				}
			}
			if (debug)
				Logger.debug(
						"T_SCN.AA",
						"realGroup is "
								+ (realGroup == null ? null
										: (realGroup.appName + ":" + realGroup.filePath)));
		}
		return realGroup;
	}

	/**
	 * Entry point for subclasses. Each rule's key in the sparse array is also the path id of that
	 * rule's sub-scan base. The result is the merged group of every rule, or, when rules is empty
	 * or nothing is found, a TrashItem(0) filled by fillItem from extra.
	 */
	protected TrashItem resolveItem(SparseArray<AppScanRule> rules, T extra) {
		TrashItem ti = null;
		if (rules.size() == 0) {
			ti = null;
		} else {
			// The storage roots searched are the base class's filters.
			String[] paths = filters;

			TrashPathEncoder encoder = new TrashPathEncoder();
			AppScanRule appInfo;
			AppTrashItemGroup rootGroup = null, group;
			for (int idx = 0, len = rules.size(); idx < len; idx++) {
				appInfo = rules.valueAt(idx);
				// 扫描根目录，查找顶层数据包
				group = parseRootGroup(appInfo, paths);
				if (debug)
					Logger.debug("T_SCN.AA", "after parseRootGroup: " + group
							+ ": appInfo.maxDepth=" + appInfo.maxDepth);
				// A rule with maxDepth of 0 or less only checks its root path.
				if (appInfo.maxDepth > 0) {
					int sparseKey = rules.keyAt(idx);
					String queryPath = pathMapper.queryPath(sparseKey);
					if (debug)
						Logger.debug("T_SCN.AA", "queryRootPath by " + sparseKey + ":"
								+ "path=" + queryPath);
					// Each storage root is searched at three bases: the root itself, its
					// android/data, and its storage/emulated/0/android/data. An empty path
					// walks nothing, and the root group is still merged below.
					if (!TextUtils.isEmpty(queryPath))
						for (String dir : paths) {
							group = scanSub(new File(dir, queryPath),
									encoder, appInfo, group);
							group = scanSub(new File(
									new File(dir, "/android/data"), queryPath),
									encoder, appInfo, group);
							group = scanSub(new File(new File(dir,
									"/storage/emulated/0/android/data"), queryPath),
									encoder, appInfo, group);
						}
				}
				// group already combines the root group and all sub-scan results for this rule.
				if (group != null) { // 这里是存在扫描很多规则的情况的
					if (rootGroup == null)
						rootGroup = group;
					else
						rootGroup.merge(group);
				}
			}
			ti = rootGroup;
		}
		if (ti == null) {
			ti = new TrashItem(0);
			fillItem(ti, extra);
		}
		if (debug)
			Logger.debug("T_SCN.AA", "Result trashItem=" + ti.appName + ":" + ti.trashType);
		return ti;
	}

	/**
	 * Builds a fresh group for one base directory and merges it into rootGroup when it has items.
	 * When nothing is found it returns rootGroup unchanged, which may be null.
	 */
	private AppTrashItemGroup scanSub(File file, TrashPathEncoder pathEncoder,
			AppScanRule appInfo, AppTrashItemGroup rootGroup) {
		if (debug)
			Logger.debug("T_SCN.AA", "scanSub:" + file.getPath());
		AppTrashItemGroup group;
		group = new AppTrashItemGroup(appInfo.pkgName, context, appInfo);
		scanDirectory(file, "", pathEncoder, 1, group,
				SystemClock.elapsedRealtime()); // 第一次扫描，搜索深度为1
		group = finalizeGroup(group);
		// 只有存在垃圾文件时才处理
		if (group != null) {
			if (rootGroup == null) {
				if (debug)
					Logger.debug("T_SCN.AA",
							"Found TrashGroup: size = " + group.items.size());
				rootGroup = group;
			} else {
				if (debug)
					Logger.debug("T_SCN.AA",
							"Merge TrashGroup: size = " + rootGroup.items.size());
				rootGroup.merge(group);
			}
		}
		return rootGroup;
	}

	@Override
	public void onStart() {
		// Marks the scanner as started by setting the base class state to 1.
		if (1 != state)
			state = 1;
	}

	/**
	 * Fills the placeholder returned by resolveItem when no rule finds anything, using the
	 * caller's unit tag.
	 */
	protected abstract void fillItem(TrashItem trashItem,
			T unitTag);

	/**
	 * Returns the size composeItem records for a matched path; 0 makes composeItem skip the path.
	 */
	protected abstract long getFileSize(File dir, int appCategory);
}
