/*
 * Login endpoints under /login, built on BaseJbootController. index validates a form login with
 * LoginValidator and hands it to UserAuthManager.login. auth is the API login: it hashes a plain
 * password and gets an access token from AppClient.login. It then turns that token into a session
 * through NormalUrlUtils.accessTokenHandle and sets the gateway-route cookie, and finally either
 * redirects or answers with JSON. captcha serves a captcha image and mobile performs a mobile-code
 * login through the same manager.
 */
package com.telnono.tmssso.client;

import cn.hutool.crypto.digest.MD5;

import com.jfinal.aop.Before;
import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.manager.UserAuthManager;
import com.telnono.tmssso.core.pojo.AccessTokenDto;
import com.telnono.tmssso.core.pojo.LicenceDTO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.security.shiro.RedisCache;
import com.telnono.tmssso.core.shiro.utils.NormalGatewayUtils;
import com.telnono.tmssso.core.shiro.utils.NormalUrlUtils;
import com.telnono.tmssso.core.utils.LogUtils;
import com.telnono.tmssso.core.utils.RequestUtils;
import com.telnono.tmssso.core.validator.LoginValidator;

import io.jboot.web.controller.annotation.RequestMapping;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 登录认证
 */
@RequestMapping("/login")
public class LoginController extends BaseJbootController {
    private UserAuthManager authManager = ClientContext.getInstance(UserAuthManager.class);

    /**
     * 用户登录认证
     */
    @Before(LoginValidator.class)
    public void index(){
        String userName = getPara("userName");
        String password = getPara("password");
        renderJson(authManager.login(userName, password, getRequest(), getResponse()));
    }

    /**
     * api登录认证方式
     *
     */
    @Before(RequestLog.class)
    public void auth() {
        String appId = getPara("appId");
        String username = getPara("username");
        String userpwd = getPara("userpwd");
        String backUrl = getPara("backurl");
        String token = null;
        //配置appid,密码不能为空
        if (StringUtils.isNoneBlank(appId, username, userpwd)) {
            //非32位时视为明文，先做MD5
            String pwd = userpwd;
            // A 32-character value is taken as an MD5 hex digest that is already computed and is
            // sent as is; any other length is hashed first, so "abc123" becomes its 32-character
            // hex MD5.
            if (pwd.length() != 32) {
                pwd = MD5.create().digestHex(userpwd);
            }
            // A token is read only from a non-null response with non-null data, and that data is
            // cast to LicenceDTO.
            RespJsonData respJson = AppClient.login(appId, username,pwd, false);
            if (respJson != null && respJson.getData() != null) {
                LicenceDTO dto = (LicenceDTO) respJson.getData();
                token = dto.getAccessToken();
            }
        }
        //有token再继续
        if (StringUtils.isNotBlank(token)) {
            // A null result falls through to the failure reply below.
            AccessTokenDto dto = NormalUrlUtils.accessTokenHandle(appId, token, this.getRequest());
            if (dto != null) {
                // The route header and cookie are set before the branch, so both the redirect and
                // the JSON reply carry them.
                String route = setGatewayRouteCookie();
                //如果是ajax请求 需要返回json
                if (!RequestUtils.isAjaxRequest(getRequest())) {
                    // backurl is followed only when isOwnUrl accepts it; otherwise the browser is
                    // sent to the gateway route.
                    if (StringUtils.isNotBlank(backUrl) && isOwnUrl(backUrl)) {
                        redirect(backUrl);
                    } else {
                        redirect(route);
                    }
                } else {
                    // 返回相关信息
                    HashMap<String, String> data = appInfo(appId, username, dto.getToken());
                    renderJson(new RespJsonData("0", "登录成功", data).toString());
                }
                // Stops here so that the failure reply below is not rendered as well.
                return;
            }
        }
        // Reached when any of appId, username or userpwd is blank, when no token comes back, or
        // when token handling returns null.
        renderJson(new RespJsonData("1", "登录失败", new Object()).toString());
        LogUtils.error("LoginController.auth：登录失败", null);
    }

    public void captcha() {
        renderCaptcha();
    }

    public void mobile(){
        String account = getPara("account");
        String mobileCode = getPara("password");
        String appId = getPara("appId");
        // The password parameter carries the mobile code here, and each call gets a new
        // RedisCache.
        RespJsonData r = authManager.mobileLogin(account, mobileCode, appId,new RedisCache<>());
        renderJson(r);
    }

    /**
     * 设置网关路由
     *
     * @return 路由信息
     */
    protected String setGatewayRouteCookie() {
        // The same route value is written to the tPath response header and to the tPath cookie,
        // and is also returned for redirects.
        String path = NormalGatewayUtils.getGatewayRoute(this.getRequest());
        getResponse().setHeader("tPath", path);
        setCookie("tPath", path);
        return path;
    }
    /**
     * 回跳地址只能留在本站：相对地址，或与本次请求同一主机
     */
    protected boolean isOwnUrl(String url) {
        try {
            URI uri = new URI(url);
            return uri.getHost() != null ? uri.getHost().equalsIgnoreCase(getRequest().getServerName())
                    : uri.getScheme() == null && !url.startsWith("//");
        } catch (URISyntaxException e) {
            // A URL that cannot be parsed is always rejected.
            return false;
        }
    }

    /**
     * 设置cookie信息
     *
     * @param key   key
     * @param value value
     * @return 设置后的cookie
     */
    protected Cookie setCookie(String key, String value) {
        try {
            // The cookie applies to the whole site, is not marked secure and lasts 86400 seconds,
            // which is one day; null is returned if it cannot be created or added.
            Cookie cookie = new Cookie(key, value);
            cookie.setPath("/");
            cookie.setSecure(false);
            cookie.setMaxAge(86400);
            this.getResponse().addCookie(cookie);
            return cookie;
        } catch (Exception e) {
            return null;
        }
    }


}
