/*
 * Static calls that post form requests to the authentication centre at the uac.server.url config
 * value. Every public call ends in entryPost: tokenPost adds the token, and qrPost adds qrTicket
 * and account with no appId. entryPost drops null values, adds appId when given, posts the form
 * and maps the reply's code, message and data into RespJsonData. A blank reply becomes code "1"
 * with a fixed message instead of an exception. login also converts a JSON-object data value into
 * LicenceDTO.
 */
package com.telnono.tmssso.core.client;

import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnono.tmssso.core.client.enums.ApiProxyUacEnum;
import com.telnono.tmssso.core.pojo.LicenceDTO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.utils.LogUtils;

import io.jboot.Jboot;
import io.jboot.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 认证中心(UAC)客户端，地址为配置项 uac.server.url
 */
public class AppClient {

    /**
     * 账号密码登录，成功时 data 为 LicenceDTO
     *
     * @param plain 为 true 时 pwd 为明文，先做MD5
     */
    public static RespJsonData login(String appId, String userName, String pwd, boolean plain) {
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // With plain true, the hex MD5 digest of pwd is sent; otherwise pwd is sent as given.
        params.put("password", plain ? MD5.create().digestHex(pwd) : pwd);
        RespJsonData r = entryPost(params, ApiProxyUacEnum.SSO_LOGIN.getUri(), appId);
        // data becomes a LicenceDTO only when the reply's data is a JSON object. Any other shape,
        // null included, and the blank-reply result all leave data null.
        r.setData(r.getData() instanceof JSONObject ? ((JSONObject) r.getData()).toJavaObject(LicenceDTO.class) : null);
        return r;
    }

    public static RespJsonData userInfo(String appId, String token) {
        return tokenPost(appId, token, ApiProxyUacEnum.SSO_USER_INFO, null);
    }

    /**
     * @param module 模块编号，为空时取全部模块的菜单
     */
    public static RespJsonData menuList(String appId, String token, Integer module) {
        Map<String, String> params = new HashMap<>();
        // Without a module the parameter is left out of the form.
        if (module != null) {
            params.put("module", module.toString());
        }
        return tokenPost(appId, token, ApiProxyUacEnum.SSO_MENU_LIST, params);
    }

    public static RespJsonData tokenLogout(String appId, String token) {
        return tokenPost(appId, token, ApiProxyUacEnum.SSO_TOKEN_LOGOUT, null);
    }

    public static RespJsonData modPwd(String appId, String token, String oldMd5Pwd, String newMd5Pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("oldPwd", oldMd5Pwd);
        params.put("newPwd", newMd5Pwd);
        return tokenPost(appId, token, ApiProxyUacEnum.SSO_MOD_PWD, params);
    }

    public static RespJsonData qrCheck(String qrTicket) {
        return qrPost(ApiProxyUacEnum.SSO_QR_CHECK, qrTicket, null);
    }

    public static RespJsonData qrAuth(String qrTicket, String account) {
        return qrPost(ApiProxyUacEnum.SSO_QR_AUTH, qrTicket, account);
    }

    public static RespJsonData qrCancel(String qrTicket) {
        return qrPost(ApiProxyUacEnum.SSO_QR_CANCEL, qrTicket, null);
    }

    /**
     * 以表单方式请求认证中心，返回其 {code,message,data}
     */
    public static RespJsonData entryPost(Map<String, String> params, String uri, String appId) {
        Map<String, Object> paras = new HashMap<>();
        // Null values are skipped, so the null account that qrCheck and qrCancel pass is not sent
        // at all.
        params.forEach((k, v) -> {
            if (v != null) {
                paras.put(k, v);
            }
        });
        // appId is added after the params, so it replaces any same-named entry they carried.
        if (appId != null) {
            paras.put("appId", appId);
        }
        String text = HttpUtil.httpPost(Jboot.configValue("uac.server.url") + uri, paras);
        // isBlank covers null, empty and whitespace-only text; a silent server yields code "1"
        // rather than an exception.
        if (StringUtils.isBlank(text)) {
            LogUtils.warn("AppClient." + uri + ": 认证中心无响应", null);
            return new RespJsonData("1", "认证中心无响应");
        }
        JSONObject json = JSON.parseObject(text);
        // code and message are read as strings, while data keeps whatever fastjson parsed, such as
        // a JSONObject, an array or a plain value.
        return new RespJsonData(json.getString("code"), json.getString("message"), json.get("data"));
    }

    private static RespJsonData tokenPost(String appId, String token, ApiProxyUacEnum api, Map<String, String> params) {
        // A passed map is used as is, so the caller's own map receives the token entry.
        Map<String, String> p = params == null ? new HashMap<>() : params;
        p.put("token", token);
        return entryPost(p, api.getUri(), appId);
    }

    private static RespJsonData qrPost(ApiProxyUacEnum api, String qrTicket, String account) {
        Map<String, String> params = new HashMap<>();
        params.put("qrTicket", qrTicket);
        params.put("account", account);
        // appId is null here, so QR requests carry no appId.
        return entryPost(params, api.getUri(), null);
    }
}
