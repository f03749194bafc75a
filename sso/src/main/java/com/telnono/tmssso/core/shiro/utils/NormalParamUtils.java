/*
 * Finds which project a request belongs to.
 */
package com.telnono.tmssso.core.shiro.utils;

import org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求参数工具
 */
public class NormalParamUtils {

    /**
     * 请求所属项目：参数 appId，没有时取请求头 appId
     */
    public static String getRequestAppKey(HttpServletRequest request) {
        String appId = request.getParameter("appId");
        // A blank parameter also falls back to the header; with neither present the result is
        // null.
        return StringUtils.isNotBlank(appId) ? appId : request.getHeader("appId");
    }
}
