/*
 * Strips a trailing .action suffix from the request target before passing it down the handler
 * chain.
 */
package com.telnono.tmssso.core.handler;

import com.jfinal.handler.Handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 去除请求路径的 .action 后缀
 */
public class ActionExtentionHandler extends Handler {
    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, boolean[] isHandled) {
        // 7 is the length of ".action", so "/user/getToken.action" becomes "/user/getToken"; other
        // targets pass through unchanged.
        target = target.endsWith(".action")?target.substring(0,target.length()-7):target;
        next.handle(target,request,response,isHandled);
    }
}
