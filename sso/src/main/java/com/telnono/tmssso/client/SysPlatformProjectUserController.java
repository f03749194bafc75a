/*
 * Receives user syncs from the platform at /project/slaveUser. index is logged by RequestLog,
 * passes the data parameter and the request's app key to ProjectInfoManager.userSynch, and renders
 * the result's string form.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.manager.saas.ProjectInfoManager;
import com.telnono.tmssso.core.shiro.utils.NormalParamUtils;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

/**
 * @description: 同步用户信息 从平台过来的数据
 **/
@RequestMapping("/project/slaveUser")
public class SysPlatformProjectUserController extends JbootController {

    private ProjectInfoManager projectInfoManager = ProjectInfoManager.getInstance();


    /**
     * 从平台同步用户信息
     */
    @Before(RequestLog.class)
    public void index(){
        String data = getPara("data");
        // The app key is taken from the request, not from a parameter of this method.
        String appId = NormalParamUtils.getRequestAppKey(this.getRequest());
        renderJson(projectInfoManager.userSynch(data,appId).toString());
    }
}
