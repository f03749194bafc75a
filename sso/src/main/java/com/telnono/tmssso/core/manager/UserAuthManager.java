/*
 * Handles login, logout, SMS-code login, menu lookup and password change for the current user. In
 * LOCAL mode, form login checks the password against MD5 hashes in sys_user and opens a session
 * through localSignIn. In other modes, credentials go to the UAC through AppClient, and
 * NormalUrlUtils.accessTokenHandle turns the returned access token into a session. Mobile login
 * always reads sys_user, whatever the mode. Every successful login ends in loginResult, which
 * returns the user name and the session token.
 */
package com.telnono.tmssso.core.manager;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.digest.MD5;

import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.client.enums.UserTypeEnum;
import com.telnono.tmssso.core.consts.ClientEnvEnum;
import com.telnono.tmssso.core.pojo.AccessTokenDto;
import com.telnono.tmssso.core.pojo.ApiUserDto;
import com.telnono.tmssso.core.pojo.LicenceDTO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.token.SSOToken;
import com.telnono.tmssso.core.shiro.utils.NormalParamUtils;
import com.telnono.tmssso.core.shiro.utils.NormalUrlUtils;
import com.telnono.tmssso.core.shiro.utils.PropUtils;
import com.telnono.tmssso.core.shiro.utils.UserAuthUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;

/**
 * 用户认证：client.env 为 LOCAL 时用户取自 sys_user，否则由认证中心(UAC)认证
 */
public class UserAuthManager {
    /** 短信验证码在缓存中的键前缀，值由短信发送方写入 */
    public static final String MOBILE_CODE_PREFIX = "mobile_code:";

    /**
     * 已登录该项目时，在响应头 token 中返回当前凭证
     */
    public void index(String appId, HttpServletResponse response) {
        SSOToken token = UserAuthUtils.currentToken();
        // A blank appId matches any project. Otherwise the header is set only when the current
        // token was issued for that same appId.
        if (token != null && (StringUtils.isBlank(appId) || appId.equals(token.getApp()))) {
            response.setHeader("token", token.getTk());
        }
    }

    /**
     * 表单登录
     */
    public Object login(String userName, String password, HttpServletRequest request, HttpServletResponse response) {
        // The app key is read from the request itself, so both login paths sign in to the project
        // that the request names.
        String appId = NormalParamUtils.getRequestAppKey(request);
        if (StringUtils.isAnyBlank(userName, password)) {
            return new RespJsonData("1", "用户名或密码错误");
        }
        if (isLocal()) {
            Record user = Db.findFirst("select * from sys_user where user_name=?", userName);
            // user_pwd is compared case-insensitively with the hex MD5 of the submitted password.
            // An unknown user and a wrong password return the same message.
            if (user == null || !MD5.create().digestHex(password).equalsIgnoreCase(user.getStr("user_pwd"))) {
                return new RespJsonData("1", "用户名或密码错误");
            }
            return loginResult(localSignIn(appId, user));
        }
        RespJsonData r = AppClient.login(appId, userName, password, true);
        // If the response data is not a LicenceDTO, or it carries a blank access token, the login
        // is treated as failed.
        String tk = r.getData() instanceof LicenceDTO ? ((LicenceDTO) r.getData()).getAccessToken() : null;
        AccessTokenDto dto = StringUtils.isBlank(tk) ? null : NormalUrlUtils.accessTokenHandle(appId, tk, request);
        // A null from accessTokenHandle also counts as failure. The UAC message is shown when
        // present, and the default text otherwise.
        if (dto == null) {
            return new RespJsonData("1", StringUtils.defaultIfBlank(r.getMessage(), "用户名或密码错误"));
        }
        // The returned name and token are read from the subject that accessTokenHandle has just
        // signed in.
        return loginResult(UserAuthUtils.currentToken());
    }

    /**
     * 退出当前登录
     */
    public RespJsonData logout(HttpServletRequest request, HttpServletResponse response) {
        // Shiro logout ends the subject's session, whichever mode or project created it.
        SecurityUtils.getSubject().logout();
        return new RespJsonData("0", "退出登录成功");
    }

    /**
     * 手机号 + 短信验证码登录，验证码取自 cache(键为 MOBILE_CODE_PREFIX + 手机号)，用后即删
     */
    public RespJsonData mobileLogin(String account, String code, String appId, Cache<String, Object> cache) {
        if (StringUtils.isAnyBlank(account, code)) {
            return new RespJsonData("1", "缺少重要参数");
        }
        Object saved = cache.get(MOBILE_CODE_PREFIX + account);
        // The input is compared with the cached value's toString. For example, a code cached as
        // the number 123456 matches the input "123456".
        if (saved == null || !code.equals(saved.toString())) {
            return new RespJsonData("1", "验证码错误或已过期");
        }
        // The code is removed before the user lookup. A correct code is therefore used up even
        // when no user has that mobile number.
        cache.remove(MOBILE_CODE_PREFIX + account);
        // This query runs against sys_user in every client.env mode, not only LOCAL.
        Record user = Db.findFirst("select * from sys_user where mobile=?", account);
        if (user == null) {
            return new RespJsonData("1", "用户不存在");
        }
        return loginResult(localSignIn(appId, user));
    }

    /**
     * 当前用户的某个模块的菜单，data 为 List&lt;ApiMenuVO&gt;
     */
    public RespJsonData getMenuList(int module) {
        RespJsonData r = UserAuthUtils.getMenus(module);
        // A null from getMenus is reported as an expired login.
        return r != null ? r : new RespJsonData("1", "登录状态已超时，请重新登录");
    }

    /**
     * 修改密码，密码非32位时视为明文先做MD5
     *
     * @param token 为 null 时为当前登录用户
     */
    public RespJsonData altPassword(String oldPwd, String newPwd, SSOToken token) {
        // Passing an explicit token changes the password for that token's user instead of the
        // current subject's user.
        SSOToken tk = token != null ? token : UserAuthUtils.currentToken();
        if (tk == null) {
            return new RespJsonData("1", "登录状态已超时，请重新登录");
        }
        String oldMd5 = md5(oldPwd);
        String newMd5 = md5(newPwd);
        if (!isLocal()) {
            // Outside LOCAL mode the change is sent to the UAC with the token's app and access
            // token, and the local table is not touched.
            return AppClient.modPwd(tk.getApp(), tk.getTk(), oldMd5, newMd5);
        }
        // The row is found by the id in the token's user DTO. In LOCAL mode, localSignIn set that
        // id from sys_user.id.
        Record user = Db.findFirst("select id, user_pwd from sys_user where id=?", tk.getUserDto().getId());
        if (user == null || !oldMd5.equalsIgnoreCase(user.getStr("user_pwd"))) {
            return new RespJsonData("1", "原密码错误");
        }
        Db.update("update sys_user set user_pwd=? where id=?", newMd5, user.getInt("id"));
        return new RespJsonData("0", "修改成功");
    }

    /**
     * Builds the session user from a sys_user row and signs in under a fresh random UUID token.
     * Under SSO_LOCAL the id comes from uac_id, otherwise from the row's own id. mgr is true only
     * when user_type equals ADMIN's 1; a null user_type gives false.
     */
    private SSOToken localSignIn(String appId, Record user) {
        ApiUserDto dto = new ApiUserDto();
        boolean ssoLocal = ClientEnvEnum.SSO_LOCAL.name().equals(PropUtils.getValFromPropMap("client.env"));
        // The cast to Object selects String.valueOf(Object), so a null column becomes the text
        // "null" instead of throwing.
        dto.setId(String.valueOf((Object) user.get(ssoLocal ? "uac_id" : "id")));
        dto.setUserName(user.getStr("user_name"));
        dto.setPhoto(user.getStr("avatar"));
        dto.setMgr(UserTypeEnum.ADMIN.getType().equals(user.getInt("user_type")));
        return NormalUrlUtils.signIn(appId, IdUtil.fastSimpleUUID(), dto, null);
    }

    /**
     * Dereferences the token, so it needs a signed-in token.
     */
    private RespJsonData loginResult(SSOToken token) {
        Map<String, String> data = new HashMap<>();
        data.put("username", token.getUsername());
        data.put("token", token.getTk());
        return new RespJsonData("0", "登录成功", data);
    }

    private boolean isLocal() {
        // Compares with the enum name, so a missing or different client.env value counts as not
        // local.
        return ClientEnvEnum.LOCAL.name().equals(PropUtils.getValFromPropMap("client.env"));
    }

    private String md5(String pwd) {
        // For example, "abc" becomes its 32-character MD5 hex. Any input that is already 32
        // characters long is passed through unchanged, as if it were a hash.
        return pwd.length() == 32 ? pwd : MD5.create().digestHex(pwd);
    }
}
