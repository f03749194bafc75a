/*
 * Returns the current SSO credential at /user/getToken for an authenticated Shiro subject. It
 * takes the SSOToken principal, builds the map with the inherited appInfo from app, username and
 * tk, and adds the user's area when available. Failures give code "1", with a separate timeout
 * message when the subject is not authenticated.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import io.jboot.web.controller.annotation.RequestMapping;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;

@RequestMapping(value = "/user")
public class UserController extends BaseJbootController {

    //获取凭证
    @Before({RequestLog.class})
    public void getToken() {
        if (SecurityUtils.getSubject().isAuthenticated()) {
            // The principal is assumed to be an SSOToken, as the SSO realm stores it.
            SSOToken token = (SSOToken)SecurityUtils.getSubject().getPrincipal();
            if (token != null) {
                String tk = token.getTk();
                HashMap tkMap = appInfo(token.getApp(),token.getUsername(),tk);
                //返回用户所属的区域
                Map<String,Object> userInfoMap = (Map)token.getObject();
                // user_area_code is added only when the token carries a user map. It comes from
                // areaId, which must be a String or null.
                if (userInfoMap!=null) {
                    tkMap.put("user_area_code",(String) userInfoMap.get("areaId"));
                }
                // The JSON text of the response object is rendered as a string, not the object
                // itself.
                renderJson((new RespJsonData("0", "获取成功", tkMap)).toString());
            } else {
                renderJson((new RespJsonData("1", "获取失败")).toString());
            }
        } else {
            renderJson((new RespJsonData("1", "登录状态已超时，请重新登录或打开")).toString());
        }
    }
}
