/*
 * Returns signed links to project role and user management pages under /saas. roleMgr and userMgr
 * each choose a property key and share urlHandle. For an authenticated subject, urlHandle reads
 * the base URL from properties, appends the request's app key and a mgrSign signature, and renders
 * the result as code "0". Unauthenticated callers and failures get code "1" with a message.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.utils.NormalParamUtils;
import com.telnono.tmssso.core.shiro.utils.PropUtils;
import com.telnono.tmssso.core.shiro.utils.UserAuthUtils;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * @description: 跳转项目管理页面
 **/
@RequestMapping("/saas")
public class SaaSAuthController extends JbootController {

    @Before(RequestLog.class)
    public void roleMgr() {
        String key = "web.project.role.mgr.url";
        urlHandle(key);
    }

    @Before(RequestLog.class)
    public void userMgr() {
        String key = "web.project.user.mgr.url";
        urlHandle(key);
    }


    /**
     * 根据配置项生成带签名的管理页面地址
     *
     * @param key 配置项名称
     */
    private void urlHandle(String key) {
        // Starts as a failure reply; only the success path below sets code "0".
        RespJsonData r = new RespJsonData("1", "");
        try {
            Subject user = SecurityUtils.getSubject();
            if (user.isAuthenticated()) {
                String url = PropUtils.getValFromPropMap(key);
                String appId = NormalParamUtils.getRequestAppKey(this.getRequest());
                String sign = UserAuthUtils.generatorSignStr(this.getRequest());
                // The base URL, app key and signature must all be non-blank, or the reply is a
                // failure.
                if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(appId)
                        && StringUtils.isNotBlank(sign)) {
                    sign = "&mgrSign=" + sign;
                    url = url + appId + sign;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("url", url);
                    r.setCode("0");
                    r.setData(map);
                    renderJson(r.toString());
                    // Returns so that the failure reply below is not rendered as well.
                    return;
                }
                r.setMessage("获取失败");
                renderJson(r.toString());
            } else {
                r.setMessage("登录超时，请重新登录");
                renderJson(r.toString());
            }
        } catch (Exception e) {
            // Any exception while reading the config or signing also yields the failure reply.
            r.setMessage("获取失败");
            renderJson(r.toString());
        }
    }

}
