/*
 * Reads facts about packages through PackageManager: manifest meta-data, this app's version code
 * and name, and whether another package is installed. Lookups that fail with NameNotFoundException
 * give null, 0, "" or false instead of throwing.
 */
package com.telnono.util.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtils {

    /**
     * Reads an application meta-data value from the manifest; null when it is absent.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Uses get rather than getString, so non-string values come back through
            // String.valueOf; an integer 3 is returned as "3".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // getLongVersionCode joins the major and minor version codes into one long and exists from
        // API level 28.
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 request no extra data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Shared by both version readers; it logs the failure and returns null when this app's own
     * lookup fails.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
