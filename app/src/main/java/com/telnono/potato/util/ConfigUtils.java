package com.telnono.potato.util;

import com.telnono.potato.App;
import com.telnono.util.tool.AppUtils;

public class ConfigUtils {
    public enum VersionType {
        DEV, RELEASE
    }
    /**
     * 版本类型
     */
    public static VersionType getVersionType() {
        VersionType versionType;

        // Only the meta value "dev" selects DEV; a missing or any other value means RELEASE.
        String buildType = AppUtils.getMetaValue(App.Companion.getContext(), "BUILD_MODE");
        if (buildType != null && buildType.equals("dev")) {
            versionType = VersionType.DEV;
        } else {
            versionType = VersionType.RELEASE;
        }
        return versionType;
    }

    /**
     * 是否开发环境
     */
    public static boolean isDebug() {
        return getVersionType() == VersionType.DEV;
    }


    public static String getServerUrl() {
        String url = AppUtils.getMetaValue(App.Companion.getContext(), "SERVER_URL");
        if (url != null) {
            return url;//manifest meta-data SERVER_URL
        }
        if (isDebug()) {
            return "https://appframe.example/app_api/";//开发服务器地址
        }
        return "https://appframe.example/app_api/";
    }

    public static String getWssUrl() {
        String url = AppUtils.getMetaValue(App.Companion.getContext(), "WSS_URL");
        if (url != null) {
            //manifest meta-data WSS_URL; a release build talks to the socket server over TLS only
            return isDebug() ? url : url.replaceFirst("^ws://", "wss://");
        }
        if (isDebug()) {
            return "ws://192.168.12.211:9021";//开发服务器地址
        }
        return "wss://192.168.12.211:9021";
    }

    /**
     * Returns the manifest meta-data WEB_URL when set; otherwise the stored web host, or the
     * PrefUtils default when none was saved.
     */
    public static String getWebUrl() {
        String webHost = AppUtils.getMetaValue(App.Companion.getContext(), "WEB_URL");
        if (webHost != null) {
            return webHost;
        }
        webHost = PrefUtils.getWebRequestUrl(App.Companion.getContext());
        return webHost;
    }

    /**
     * Trailing slash in DEV builds only; RELEASE gets an empty string.
     */
    public static String getSlash() {
        if (isDebug()) {
            return "/";
        }
        return "";
    }
}
