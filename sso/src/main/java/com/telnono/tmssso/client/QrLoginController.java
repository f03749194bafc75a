/*
 * QR-code login under /qr/login. check validates a ticket, auth approves it for the user who is
 * currently logged in, and cancel withdraws it. Each calls AppClient, and a missing ticket gets a
 * code "1" reply with a message instead.
 */
package com.telnono.tmssso.client;

import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;

/**
 * @description: 二维码扫码登录
 **/
@RequestMapping("/qr/login")
public class QrLoginController  extends JbootController {

    /**
     * 二维码有效性校验
     */
    public void check() {
        String qrTicket =getPara("qrTicket");
        RespJsonData r = new RespJsonData("1", "");
        // isEmpty lets a whitespace-only ticket through to qrCheck, unlike the blank checks in
        // auth and cancel.
        if (StringUtils.isEmpty(qrTicket)) {
            r.setMessage("缺少重要参数qrTicket");
        } else {
            r = AppClient.qrCheck(qrTicket);
        }
        renderJson(r);
    }

    public void auth() {
        String qrTicket = getPara("qrTicket");
        // 通过当前受理人获取用户名
        String account = ((SSOToken) SecurityUtils.getSubject().getPrincipal()).getUserDto().getUserName();
        RespJsonData r = new RespJsonData("1", "");
        // Both ticket and account must be non-blank.
        if (StringUtils.isNoneBlank(qrTicket, account)) {
            r = AppClient.qrAuth(qrTicket, account);
        } else {
            r.setMessage("缺少重要参数");
        }
        renderJson(r);
    }

    public void cancel() {
        String qrTicket = getPara("qrTicket");
        RespJsonData r = new RespJsonData("1", "");
        if (StringUtils.isNoneBlank(qrTicket)) {
            r = AppClient.qrCancel(qrTicket);
        } else {
            r.setMessage("缺少重要参数");
        }
        renderJson(r);
    }
}
