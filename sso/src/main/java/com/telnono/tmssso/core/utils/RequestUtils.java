/*
 * Reads client details from servlet request headers.
 */
package com.telnono.tmssso.core.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具
 */
public class RequestUtils {

    /**
     * 客户端 IP：先取代理头，再取连接地址
     */
    public static String getIpAddress(HttpServletRequest request) {
        for (String header : new String[]{"X-Forwarded-For", "X-Real-IP"}) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                // Blank or "unknown" values are skipped. A chain such as "client, proxy1" yields
                // "client".
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    public static boolean isAjaxRequest(HttpServletRequest request) {
        // A missing header gives false, and the comparison ignores case.
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
