/*
 * Interceptor that logs the request's app key and client IP, then stores the app key as the
 * request attribute "currAppid" before the action runs, so later code can read it.
 */
package com.telnono.tmssso.core.interceptor;

import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.jfinal.core.Controller;
import com.telnono.tmssso.core.shiro.utils.NormalParamUtils;
import com.telnono.tmssso.core.utils.LogUtils;
import com.telnono.tmssso.core.utils.RequestUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录请求的 appId 与客户端 IP
 */
public class RequestLog implements Interceptor {

    @Override
    public void intercept(Invocation ai) {
        Controller controller = ai.getController();
        HttpServletRequest request = controller.getRequest();
        String appId = NormalParamUtils.getRequestAppKey(request);
        LogUtils.info("appId >> " + appId + ",Client IP:" + RequestUtils.getIpAddress(request), null);
        controller.getRequest().setAttribute("currAppid", appId);
        ai.invoke();
    }
}
