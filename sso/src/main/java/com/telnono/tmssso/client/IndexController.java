/*
 * Handles the root path. index is logged by RequestLog, passes the appId parameter and the raw
 * response to UserAuthManager.index, and then renders an empty JSON body.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.manager.UserAuthManager;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

/**
 * @description: 登录认证
 */
@RequestMapping("/")
public class IndexController extends JbootController {
    private UserAuthManager authManager = ClientContext.getInstance(UserAuthManager.class);
    
    /**
     * 用户登录认证
     */
    @Before(RequestLog.class)
    public void index(){
    	String app = this.getPara("appId");
    	authManager.index(app, getResponse());
        renderJson("");
    }
}
