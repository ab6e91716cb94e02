/*
 * Reads package metadata from APK archive files and from installed packages through the
 * PackageManager, copying name, version, label and an optional icon into the plain AppInfo holder.
 * Lookup failures mostly become null returns; getInstalledAppInfo catches only
 * NameNotFoundException. It also checks whether a package's declared install location allows
 * external storage, falling back to a cached device default when the package declares none. It can
 * also open the system app-details screen or ask the ActivityManager to kill a package's
 * background processes.
 */
package com.baidu.tvshield.x37.trash.net;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseIntArray;

import com.baidu.tvshield.x37.trash.compat.ActivityManagerCompat;
import com.baidu.tvshield.x37.trash.compat.PackageCompat;
import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

public class PackageUtils {

    /**
     * Filled by getArchiveAppInfo and getInstalledAppInfo; icon stays null when it was not
     * requested or loading it failed.
     */
    public static class AppInfo {
        public Drawable icon;
        public String label;
        public String packageName;
        public String versionName;
        public int versionCode;
    }

    private static final boolean debug = EnvConfig.debug;
    /**
     * Device default install location, read from PackageCompat when first needed; -1 means it has
     * not been read yet.
     */
    private static int cachedType = -1;

    /**
     * Any exception thrown while parsing the archive is logged in debug builds and turned into
     * null. A null result from the PackageManager is passed back as is.
     */
    public static PackageInfo getArchivePackageInfo(Context context, String archiveFilePath,
            int flags) {
        try {
            PackageManager pm = SystemServiceUtils.getPackageManager(context);
            if (pm == null) {
                return null;
            }
            return pm.getPackageArchiveInfo(archiveFilePath, flags);
        } catch (Exception e) {
            if (debug) {
                Logger.logWarnWithException("PackageUtils", "unexpected parsing exception", e);
            }
            return null;
        }
    }

    /**
     * Same as the three-argument form, with the icon loaded.
     */
    public static AppInfo getArchiveAppInfo(Context context, String archiveFilePath) {
        return getArchiveAppInfo(context, archiveFilePath, true);
    }

    public static AppInfo getArchiveAppInfo(Context context, String archiveFilePath,
            boolean loadIcon) {
        PackageManager pm = SystemServiceUtils.getPackageManager(context);
        if (pm == null) {
            return null;
        }
        PackageInfo pkgInfo = getArchivePackageInfo(context, archiveFilePath, 0);
        if (pkgInfo == null) {
            return null;
        }
        // Points the archive's ApplicationInfo at the archive file, so the label and icon lookups
        // below load resources from that file.
        ApplicationInfo aInfo = pkgInfo.applicationInfo;
        aInfo.sourceDir = archiveFilePath;
        aInfo.publicSourceDir = archiveFilePath;

        AppInfo info = new AppInfo();
        info.packageName = pkgInfo.packageName;
        info.versionName = pkgInfo.versionName;
        info.versionCode = pkgInfo.versionCode;
        CharSequence label = pm.getApplicationLabel(aInfo);
        if (label != null) {
            info.label = StringUtils.trimLeadingWhitespace(label.toString());
        } else {
            info.label = null;
        }
        // Icon failures are swallowed, leaving icon null while the rest of the info is still
        // returned.
        if (loadIcon) {
            try {
                info.icon = pm.getApplicationIcon(aInfo);
            } catch (Exception e) {
                // just ignore
            }
        }
        return info;
    }

    /**
     * A package that is not installed gives NameNotFoundException, returned as null; other runtime
     * exceptions propagate. The caller's packageName is stored as given rather than read back from
     * PackageInfo.
     */
    public static AppInfo getInstalledAppInfo(Context context, String packageName, boolean loadIcon) {
        try {
            PackageManager pm = SystemServiceUtils.getPackageManager(context);
            if (pm == null) {
                return null;
            }
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo aInfo = pkgInfo.applicationInfo;

            AppInfo info = new AppInfo();
            info.packageName = packageName;
            info.label = StringUtils.trimLeadingWhitespace(aInfo.loadLabel(pm).toString());
            if (loadIcon) {
                try {
                    info.icon = aInfo.loadIcon(pm);
                } catch (Exception e) {
                    // just ignore
                }
            }
            info.versionName = pkgInfo.versionName;
            info.versionCode = pkgInfo.versionCode;

            return info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static AppInfo getInstalledAppInfo(Context context, String packageName) {
        return getInstalledAppInfo(context, packageName, true);
    }

    /**
     * Unlike getInstalledAppInfo, this swallows every exception and returns null.
     */
    public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        try {
            PackageManager pm = SystemServiceUtils.getPackageManager(context);
            if (pm != null) {
                return pm.getPackageInfo(packageName, 0);
            }
        } catch (Exception e) {
            // just ignore
        }
        return null;
    }

    /**
     * Returns true when the package declares preferExternal or auto. When it declares nothing, the
     * answer follows the device default install location; any other declared value returns false.
     * For example, a package with INSTALL_LOCATION_UNSPECIFIED on a device whose default is
     * preferExternal returns true.
     */
    public static boolean isTrustedPackage(PackageInfo info) {
        if (info == null) {
            return false;
        }
        int loc = PackageCompat.getPackageInstallLocation(info);
        if (loc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                || loc == PackageInfo.INSTALL_LOCATION_AUTO) {
            return true;
        } else if (loc == PackageInfo.INSTALL_LOCATION_UNSPECIFIED) {
            // The default is read once and reused. If PackageCompat yields -1, it is read again on
            // each call.
            if (cachedType == -1) {
                cachedType = PackageCompat.getDefaultInstallLocation();
            }
            if (cachedType == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Targets the system app-details screen through a "package:" URI built from the given name.
     */
    public static Intent createAppSettingsIntent(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    public static void openAppSettings(Context context, String packageName) {
        Intent intent = createAppSettingsIntent(packageName);
        // The activity starts only when something resolves the intent, so a device without that
        // screen does nothing instead of throwing ActivityNotFoundException.
        if (ActivityResolver.canResolveIntent(context, intent)) {
            // NEW_TASK is required when the context is not an Activity, such as an application or
            // service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing when the ActivityManager cannot be obtained.
     */
    public static void killPackageProcess(Context context, String packageName,
            SparseIntArray lru) {
        ActivityManager am = SystemServiceUtils.getActivityManager(context);
        if (am != null) {
            ActivityManagerCompat.killBackgroundApp(am, packageName);
        }
    }
}
