/*
 * Handles third-party platform login under /open/platform/login. auth forwards the code, source
 * and platform type to the open-platform auth endpoint through AppClient.entryPost for the given
 * appId, and renders the reply.
 */
package com.telnono.tmssso.client;

import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.client.enums.ApiProxyUacEnum;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.utils.LogUtils;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 第三方平台登录
 **/
@RequestMapping("/open/platform/login")
public class OpenPlatFormLoginController extends JbootController {

    /**
     * 第三方平台授权登录
     */
    public void auth() {
        String code = getPara("code");
        String platform_type = getPara("platform");
        // source defaults to "qrcode" when the parameter is absent.
        String source = getPara("source", "qrcode");
        String appId = getPara("appId");
        // Preset failure reply with code "1"; if the call throws, this is what is rendered and the
        // exception is only logged.
        RespJsonData r = new RespJsonData("1", "");
        try {
            LogUtils
                    .info("OpenPlatFormLoginController." + appId + ".auth", null);
            Map<String, String> params = new HashMap<>();
            params.put("code", code);
            params.put("source", source);
            // The platform parameter is sent under the key platform_type.
            params.put("platform_type", platform_type);
            r = AppClient.entryPost(params, ApiProxyUacEnum.SSO_OPENPLATFORM_AUTH.getUri(), appId);
        } catch (Exception e) {
            LogUtils.error("OpenPlatFormLoginController." + appId + ".auth", e);
        }
        renderJson(r);
    }
}
