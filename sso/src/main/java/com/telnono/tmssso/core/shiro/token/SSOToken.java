/*
 * Shiro login token that also serves as the principal. getPrincipal returns the token itself, so
 * after login the session's primary principal is this object, which other code casts back to
 * SSOToken. getCredentials yields tk. app, tk and username are fixed in the constructor, while
 * object and userDto are set afterwards, as NormalUrlUtils.signIn does before login.
 */
package com.telnono.tmssso.core.shiro.token;

import com.telnono.tmssso.core.pojo.ApiUserDto;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * 登录凭证，同时作为 shiro 的 principal：app 项目，tk 访问凭证，object 用户信息(map)，userDto 用户
 */
public class SSOToken implements AuthenticationToken {

    private String app;
    private String tk;
    private String username;
    private Object object;
    private ApiUserDto userDto;

    public SSOToken(String app, String tk, String username) {
        this.app = app;
        this.tk = tk;
        this.username = username;
    }

    @Override
    public Object getPrincipal() {
        return this;
    }

    @Override
    public Object getCredentials() {
        return tk;
    }

    public String getApp() {
        return app;
    }

    public String getTk() {
        return tk;
    }

    public String getUsername() {
        return username;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public ApiUserDto getUserDto() {
        return userDto;
    }

    public void setUserDto(ApiUserDto userDto) {
        this.userDto = userDto;
    }

    /**
     * 作为缓存键使用，只由不变的字段组成
     */
    @Override
    public String toString() {
        // Example: app p1, user admin and tk abc give p1:admin:abc; a null field prints as null.
        return app + ":" + username + ":" + tk;
    }
}
