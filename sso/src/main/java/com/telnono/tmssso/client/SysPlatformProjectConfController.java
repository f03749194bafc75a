/*
 * Receives activation requests from the platform at /project/active. index is logged by
 * RequestLog, passes the data parameter and the request to ProjectInfoManager.active, and renders
 * the result as JSON.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.manager.saas.ProjectInfoManager;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import javax.servlet.http.HttpServletRequest;

/**
 * @description: 处理从平台传过来的信息
 **/
@RequestMapping("/project/active")
public class SysPlatformProjectConfController extends JbootController {

    private ProjectInfoManager projectInfoManager = ProjectInfoManager.getInstance();


    /**
     * 平台发送激活状态请求
     */
    @Before(RequestLog.class)
    public void index(){
        HttpServletRequest request = this.getRequest();
        String data = getPara("data");
        renderJson(projectInfoManager.active(data,request));
    }
}
