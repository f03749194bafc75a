/*
 * Maps each UAC call the client makes to a fixed relative path. The path is held in a final field
 * set by the constructor and read back through getUri, and none of the paths has a leading slash.
 */
package com.telnono.tmssso.core.client.enums;

/**
 * 认证中心(UAC)接口路径，相对于配置项 uac.server.url
 */
public enum ApiProxyUacEnum {
    SSO_LOGIN("api/sso/login"),
    SSO_USER_INFO("api/sso/userInfo"),
    SSO_MENU_LIST("api/sso/menuList"),
    SSO_TOKEN_LOGOUT("api/sso/tokenLogout"),
    SSO_MOD_PWD("api/sso/modPwd"),
    SSO_QR_CHECK("api/sso/qr/check"),
    SSO_QR_AUTH("api/sso/qr/auth"),
    SSO_QR_CANCEL("api/sso/qr/cancel"),
    SSO_OPENPLATFORM_AUTH("api/sso/openPlatform/auth");

    private final String uri;

    ApiProxyUacEnum(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
