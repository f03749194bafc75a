/*
 * Keeps the app's settings in the private SharedPreferences file "APP_PREF", with one getter and
 * setter pair per key constant; each getter supplies its own default when its key has never been
 * written. Two key families are built at run time. setCache/getCache store text under "js_"+key
 * with an expiry prefix, and setRequestCacheTime/isReqeustCacheExist store a bare expiry under
 * "request_"+key. Both treat the stored number as a millisecond deadline compared with
 * System.currentTimeMillis(). getDeviceId creates and saves a random UUID the first time it is
 * asked.
 */
package com.telnono.potato.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PrefUtils {

    /**
     * These strings are the stored key names in APP_PREF; renaming one makes values saved under
     * the old name unreadable.
     */
    static final String APP_UPGRADE_DIALOG_SHOW_TIME = "app_upgrade_dialog_show_time";

    static final String APP_UPGRADE_VERSION = "app_upgrade_version";

    static final String LAUNCH_URL = "app_launch_url";

    static final String INDEX_PATH = "app_index_path";

    static final String LAUNCH_TYPE = "app_launch_type";

    /**
     * Written only by the private setDeviceId, which is called from getDeviceId.
     */
    static final String DEVICE_ID = "app_device_id";

    static final String WWW_FOLDER = "app_www_folder";

    static final String APP_FUNCTION_FILE = "app_function_file";

    static final String WEB_REQUEST_URL = "app_web_request_url";

    static final String LAUNCH_HTML = "app_launch_html";

    static final String GUIDE_VERSION_CODE = "guide_version_code";

    static final String APP_FIRST_RUN = "app_first_run";

    static final String APP_ENABLE_POLICY = "app_enable_policy";

    /**
     * Context.getSharedPreferences returns the same instance for a given name within the process,
     * so reopening it in every accessor does not reload the file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }


    public static void setAppUpgradeDialogShowTime(Context context, long value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PrefUtils.APP_UPGRADE_DIALOG_SHOW_TIME, value);
        // commit writes synchronously and returns whether it succeeded; the guide, first-run and
        // policy setters further down use apply instead.
        editor.commit();
    }

    public static long getAppUpgradeDialogShowTime(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getLong(PrefUtils.APP_UPGRADE_DIALOG_SHOW_TIME, 0);
    }

    public static void setAppUpgradeVersion(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.APP_UPGRADE_VERSION, value);
        editor.commit();
    }

    public static String getAppUpgradeVersion(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(PrefUtils.APP_UPGRADE_VERSION, "");
    }

    public static void setCache(Context context, String key, String data, long expirationTimes) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as "<expiry>:<data>", so expiry 1700000000000 and data "abc" give
        // "1700000000000:abc". expirationTimes is an absolute deadline in milliseconds, not a
        // duration, because getCache compares it directly with the current time.
        data = expirationTimes + ":" + data;
        editor.putString("js_" + key, data);
        editor.commit();
    }

    public static String getCache(Context context, String key) {
        try {
            SharedPreferences settings = getSharedPreferences(context);
            String data = settings.getString("js_" + key, "");
            if (!TextUtils.isEmpty(data)) {
                // Only the first colon separates the expiry from the payload, so colons inside the
                // data survive. A malformed prefix throws, is caught, and yields an empty string.
                String dateStr = data.substring(0, data.indexOf(":"));
                long expiration = Long.parseLong(dateStr);
                // The deadline is inclusive, so a read at exactly the stored millisecond still
                // returns the data. Expired entries stay stored and are not removed.
                if (System.currentTimeMillis() <= expiration) { // 未过期
                    return data.substring(data.indexOf(":") + 1, data.length());
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * value is an absolute expiry deadline in milliseconds, which isReqeustCacheExist compares
     * with the current time.
     */
    public static void setRequestCacheTime(Context context, String key, long value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("request_" + key, value);
        editor.commit();
    }

    public static boolean isReqeustCacheExist(Context context, String key) {
        SharedPreferences settings = getSharedPreferences(context);
        // A key that was never set reads as 0, which lies in the past, so it reports no cache.
        long expirationTimes = settings.getLong("request_" + key, 0);
        if (System.currentTimeMillis() <= expirationTimes) {
            return true;
        } else {
            return false;
        }
    }

    public static void setWebRequestUrl(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.WEB_REQUEST_URL, value);
        editor.commit();
    }

    public static String getWebRequestUrl(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // This fallback web host applies while nothing is saved; ConfigUtils.getWebUrl reaches it
        // only when no WEB_URL meta-data is set.
        return settings.getString(PrefUtils.WEB_REQUEST_URL, "http://www.webhost.example:8088");
    }

    /**
     * 保存启动类型
     */
    public static void setLaunchType(Context context, int value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PrefUtils.LAUNCH_TYPE, value);
        editor.commit();
    }

    /**
     * 获取启动类型
     */
    public static int getLaunchType(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // Returns 2 when no launch type has been saved.
        return settings.getInt(PrefUtils.LAUNCH_TYPE, 2);
    }


    /**
     * 保存页面目录
     */
    public static void setIndexPath(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.INDEX_PATH, value);
        editor.commit();
    }

    /**
     * 获取页面目录
     */
    public static String getIndexPath(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(PrefUtils.INDEX_PATH, "gbapp/webroot/index/index.html");
    }

    /**
     * 设置启动地址
     */
    public static void setLaucheUrl(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.LAUNCH_URL, value);
        editor.commit();
    }

    /**
     * 获取启动地址
     */
    public static String getLaucheUrl(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(PrefUtils.LAUNCH_URL, "");
    }


    private static void setDeviceId(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.DEVICE_ID, value);
        editor.commit();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        String value = settings.getString(PrefUtils.DEVICE_ID, "");
        // An empty stored value, whether never written or saved as empty, triggers a fresh UUID.
        // That UUID is saved, so later calls return the same ID.
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            setDeviceId(context, value);
        }
        return value;
    }

    /**
     * 本地www目录
     */
    public static void setWwwFolder(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.WWW_FOLDER, value);
        editor.commit();
    }

    /**
     * 获取本地www目录
     */
    public static String getWwwFolder(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // The default is the www folder inside the bundled assets.
        return settings.getString(PrefUtils.WWW_FOLDER, "file:///android_asset/www/");
    }

    /**
     * 启动的HTML
     */
    public static void setLaunchHtml(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.LAUNCH_HTML, value);
        editor.commit();
    }

    /**
     * 启动的HTML
     */
    public static String getLaunchHtml(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // The default is a fixed zip archive address, used until another value is stored.
        return settings.getString(PrefUtils.LAUNCH_HTML, "https://cdn.storage.example/app/20231114/C60A4EC0C4E8410889BC68590BB71541.zip");
    }


    /**
     * 功能列表文件名称
     */
    public static void setAppFunctionFile(Context context, String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PrefUtils.APP_FUNCTION_FILE, value);
        editor.commit();
    }

    /**
     * 功能列表文件名称
     */
    public static String getAppFunctionFile(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(PrefUtils.APP_FUNCTION_FILE, "file:///android_asset/function.json");
    }

    /**
     * 保存引导页版本信息
     */
    public static void setGuideVersionCode(Context context, int value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PrefUtils.GUIDE_VERSION_CODE, value);
        // apply returns at once and writes in the background; a read right after it still sees the
        // new value from memory.
        editor.apply();
    }

    /**
     * 获取引导页版本信息
     */
    public static int getGuideVersionCode(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // Returns -1 when no guide version has been saved.
        return settings.getInt(PrefUtils.GUIDE_VERSION_CODE, -1);
    }


    /**
     * 保存是否第一次打开
     */
    public static void setAppFirstRun(Context context, boolean value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PrefUtils.APP_FIRST_RUN, value);
        editor.apply();
    }

    /**
     * 获取是否第一次打开
     */
    public static boolean getAppFirstRun(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // Reads true until setAppFirstRun(false) is stored, so a fresh install counts as a first
        // run.
        return settings.getBoolean(PrefUtils.APP_FIRST_RUN, true);
    }


    /**
     * 保存策略启用状态
     */
    public static void setEnablePolicy(Context context, boolean value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PrefUtils.APP_ENABLE_POLICY, value);
        editor.apply();
    }

    public static boolean getEnablePolicy(Context context) {
        SharedPreferences settings = getSharedPreferences(context);
        // Reads false until setEnablePolicy(true) is saved.
        return settings.getBoolean(PrefUtils.APP_ENABLE_POLICY, false);
    }
}
