/*
 * Serves data for the currently authenticated subject, found through currentToken, which yields
 * the SSOToken principal or null. getMenus calls AppClient.menuList with the token's app and tk,
 * then turns a JSON array in the response into ApiMenuVO objects. getAllAuthMenus unwraps that
 * list. generatorSignStr encodes the user name together with the current time.
 */
package com.telnono.tmssso.core.shiro.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.pojo.ApiMenuVO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * 当前登录用户的菜单与签名
 */
public class UserAuthUtils {

    /**
     * @return 当前用户在认证中心的全部菜单(可修改的列表)，未登录时为空列表
     */
    public static List<ApiMenuVO> getAllAuthMenus() {
        RespJsonData r = getMenus(null);
        // A signed-out caller (null response) and data that was no array (null data) both end in a
        // new empty list.
        return r != null && r.getData() != null ? (List<ApiMenuVO>) r.getData() : new ArrayList<>();
    }

    /**
     * @param module 模块编号，为 null 时取全部模块
     * @return 认证中心的响应，data 为 List&lt;ApiMenuVO&gt;；未登录时为 null
     */
    public static RespJsonData getMenus(Integer module) {
        SSOToken token = currentToken();
        if (token == null) {
            return null;
        }
        RespJsonData r = AppClient.menuList(token.getApp(), token.getTk(), module);
        // Data that is not a JSONArray is replaced by null, so callers see either a typed list or
        // null, while code and message stay as received.
        r.setData(r.getData() instanceof JSONArray ? ((JSONArray) r.getData()).toJavaList(ApiMenuVO.class) : null);
        return r;
    }

    /**
     * 管理页面签名：Base64 编码的 {"timestamp","account"}，未登录时为 null
     */
    public static String generatorSignStr(HttpServletRequest request) {
        SSOToken token = currentToken();
        if (token == null) {
            return null;
        }
        // LinkedHashMap keeps timestamp before account in the JSON, e.g.
        // {"timestamp":"<millis>","account":"admin"} before it is Base64-encoded.
        Map<String, String> sign = new LinkedHashMap<>();
        sign.put("timestamp", String.valueOf(System.currentTimeMillis()));
        sign.put("account", token.getUsername());
        return Base64.getEncoder().encodeToString(JSON.toJSONString(sign).getBytes(StandardCharsets.UTF_8));
    }

    public static SSOToken currentToken() {
        Subject subject = SecurityUtils.getSubject();
        // A subject that is not authenticated yields null even if it has a principal, and so does
        // one whose principal is not an SSOToken.
        return subject.isAuthenticated() && subject.getPrincipal() instanceof SSOToken
                ? (SSOToken) subject.getPrincipal() : null;
    }
}
