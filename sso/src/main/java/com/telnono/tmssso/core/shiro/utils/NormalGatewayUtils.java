/*
 * Works out the path prefix used for redirects, whether or not a gateway sits in front.
 */
package com.telnono.tmssso.core.shiro.utils;

import org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 网关路由工具
 */
public class NormalGatewayUtils {

    /**
     * 请求经网关转发时的路由前缀(X-Forwarded-Prefix)，直连时为应用根路径
     */
    public static String getGatewayRoute(HttpServletRequest request) {
        String prefix = request.getHeader("X-Forwarded-Prefix");
        // Example: the header /sso/ is returned as is; with no header or a blank one, context path
        // /app gives /app/ and the root context gives /.
        return StringUtils.isNotBlank(prefix) ? prefix : request.getContextPath() + "/";
    }
}
