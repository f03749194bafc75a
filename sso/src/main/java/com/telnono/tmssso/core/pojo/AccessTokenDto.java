/*
 * Serializable carrier for one token string. A non-null instance from accessTokenHandle marks a
 * successful UAC login.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;

/**
 * 认证通过后的访问凭证
 */
public class AccessTokenDto implements Serializable {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
