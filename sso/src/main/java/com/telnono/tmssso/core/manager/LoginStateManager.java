/*
 * Builds a JavaScript snippet that describes the caller's login state. It copies the request
 * parameters, adds a login flag and token details from the current Shiro subject, serializes that
 * map to JSON, and renders the JSON into the preloaded loginstate.js template as loginState.
 */
package com.telnono.tmssso.core.manager;

import com.alibaba.fastjson.JSON;
import com.jfinal.kit.Kv;
import com.jfinal.template.Engine;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * 登录状态脚本：把当前用户的登录状态连同请求参数交给页面
 */
public class LoginStateManager {

    /**
     * @param param productId、appId、state、authToMenuCode
     * @return 由模板 temp/loginstate.js 生成的脚本
     */
    public String state(Map<String, String> param) {
        Map<String, Object> state = new HashMap<>(param);
        Subject subject = SecurityUtils.getSubject();
        // Login counts only when the subject is authenticated and its principal is an SSOToken.
        // Any other principal yields login=false and adds no user fields.
        boolean login = subject.isAuthenticated() && subject.getPrincipal() instanceof SSOToken;
        state.put("login", login);
        if (login) {
            SSOToken token = (SSOToken) subject.getPrincipal();
            state.put("username", token.getUsername());
            state.put("token", token.getTk());
            state.put("loginAppId", token.getApp());
        }
        // The template text comes from TempLoadManager, so loadTemp must have run first. Otherwise
        // getTemp returns null here.
        return Engine.use().getTemplateByString(TempLoadManager.getTemp("loginstate.js"))
                .renderToString(Kv.by("loginState", JSON.toJSONString(state)));
    }
}
