/*
 * Logout endpoints under /logout. index hands the request and response to UserAuthManager.logout
 * and renders its result. token ends a token-based login: it invalidates the HTTP session, logs
 * out the Shiro subject and tells AppClient to revoke the token.
 */
package com.telnono.tmssso.client;

import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.manager.UserAuthManager;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * @description: 退出认证
 **/
@RequestMapping("/logout")
public class LogoutController extends JbootController {
    private UserAuthManager authManager = ClientContext.getInstance(UserAuthManager.class);
    /**
     * 下线用户信息
     */
    public void index() {
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        RespJsonData respJsonData = authManager.logout(request, response);
        renderJson(respJsonData);
    }

    /**
     * 若登录状态为token时需要把当前凭证删除，同时session过期处理，便于下次登录
     */
    public void token() {
        Subject user = SecurityUtils.getSubject();
        // 当只有单个realm时，取出的对象就是realm中返回的Token，为多个realm时，验证便会放到List<Object>中
        SSOToken token = (SSOToken) user.getPrincipal();
        // With no principal nothing is ended, but success is still reported.
        if (token != null) {
            // App id and token are copied out first because the principal is gone after logout.
            String appId = token.getApp();
            String inputToken = token.getTk();
            // 先使session过期(shiro退出后session已删除，无法再取得)，再退出shiro
            HttpServletRequest request = this.getRequest();
            HttpSession session = request.getSession();
            session.invalidate();
            user.logout();
            // Revoking happens last, after local session and subject are cleared.
            AppClient.tokenLogout(appId, inputToken);
        }
        RespJsonData json = new RespJsonData();
        json.setCode("0");
        json.setMessage("退出登录成功");
        renderJson(json);
    }
}
