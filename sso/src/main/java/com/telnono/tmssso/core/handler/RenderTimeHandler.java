/*
 * In dev mode, times the rest of the handler chain and logs the elapsed milliseconds, the target
 * and the request parameters as JSON; outside dev mode it only passes the request on.
 */
package com.telnono.tmssso.core.handler;

import com.alibaba.fastjson.JSON;
import com.jfinal.handler.Handler;
import com.jfinal.log.Log;

import io.jboot.Jboot;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 开发模式下记录请求处理耗时及请求参数
 */
public class RenderTimeHandler extends Handler {
    protected final Log log = Log.getLog(RenderTimeHandler.class);

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, boolean[] isHandled) {
        if(Jboot.isDevMode()) {
            long start = System.currentTimeMillis();
            next.handle(target, request, response, isHandled);
            long end = System.currentTimeMillis();
            // The log line is written after the chain returns, so the time includes the action and
            // rendering; if the chain throws, nothing is logged.
            log.info("rending time:" + (end - start) + "ms;  target:" + target + "; paras:" + JSON.toJSONString(request.getParameterMap()));
        } else {
            next.handle(target, request, response, isHandled);
        }
    }
}
