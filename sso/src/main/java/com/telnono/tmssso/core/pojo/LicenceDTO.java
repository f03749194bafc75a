/*
 * Holds the accessToken from a UAC login. UserAuthManager treats a blank value as a failed login.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;

/**
 * 统一认证登录返回的凭证
 */
public class LicenceDTO implements Serializable {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
