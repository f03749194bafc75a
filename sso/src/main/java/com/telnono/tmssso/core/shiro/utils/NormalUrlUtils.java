/*
 * Turns an access token into a logged-in shiro subject. accessTokenHandle asks AppClient.userInfo
 * for the token's user. On success, signIn builds an SSOToken that carries the user, a project
 * user-info map and any granted permissions, then logs the current subject in with it.
 */
package com.telnono.tmssso.core.shiro.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.aop.Aop;
import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.pojo.AccessTokenDto;
import com.telnono.tmssso.core.pojo.ApiUserDto;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.service.UserExtendService;
import com.telnono.tmssso.core.shiro.token.SSOToken;
import com.telnono.tmssso.core.utils.LogUtils;
import com.telnono.tmssso.core.utils.RequestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;

/**
 * 凭证处理：校验认证中心的 token 并登录 shiro
 */
public class NormalUrlUtils {

    /**
     * @return 校验通过并登录后的凭证，token 无效时为 null
     */
    public static AccessTokenDto accessTokenHandle(String appId, String token, HttpServletRequest request) {
        RespJsonData r = AppClient.userInfo(appId, token);
        // Success needs code "0" and a JSON object as data; otherwise the failure is logged with
        // the caller's IP and no sign-in happens.
        if (!"0".equals(r.getCode()) || !(r.getData() instanceof JSONObject)) {
            LogUtils.warn("NormalUrlUtils.accessTokenHandle " + appId + " from " + RequestUtils.getIpAddress(request)
                    + ": " + r.getMessage(), null);
            return null;
        }
        JSONObject info = (JSONObject) r.getData();
        // permissions is optional. A missing array passes null, so the user-info map gets no
        // permissions entry from here.
        JSONArray permissions = info.getJSONArray("permissions");
        signIn(appId, token, info.toJavaObject(ApiUserDto.class),
                permissions == null ? null : permissions.toJavaList(String.class));
        // The returned DTO carries only the token that was passed in.
        AccessTokenDto dto = new AccessTokenDto();
        dto.setToken(token);
        return dto;
    }

    /**
     * 以 SSOToken 登录当前 subject，用户信息取自 UserExtendService
     *
     * @param permissions 认证中心授予的权限，为 null 时由 realm 按默认授权
     */
    public static SSOToken signIn(String appId, String tk, ApiUserDto user, List<String> permissions) {
        SSOToken token = new SSOToken(appId, tk, user.getUserName());
        Map<String, Object> userInfo = Aop.get(UserExtendService.class).getProjectUserInfo(appId, user);
        if (permissions != null) {
            // The list is copied and stored under permissions, replacing any entry the service put
            // there. DefaultMqConsumerManager.doLogin carries this entry over when it refreshes
            // the map.
            userInfo.put("permissions", new ArrayList<>(permissions));
        }
        // Both are set before login, so they are on the token Shiro hands to the realm; a failed
        // login throws out of signIn.
        token.setObject(userInfo);
        token.setUserDto(user);
        SecurityUtils.getSubject().login(token);
        return token;
    }
}
