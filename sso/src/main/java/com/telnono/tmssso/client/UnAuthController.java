/*
 * Answers /unauth with a fixed JSON reply, code "2" and an unauthenticated message, without
 * reading any request or session state.
 */
package com.telnono.tmssso.client;

import com.telnono.tmssso.core.pojo.RespJsonData;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

/**
 *
 * @ClassName: UnAuthController
 * @Description: 模拟未登录
 */
@RequestMapping("/unauth")
public class UnAuthController extends JbootController {
	public void index(){
        RespJsonData r = new RespJsonData();
        r.setCode("2");
        r.setMessage("未认证");
        renderJson(r);
    }
}
