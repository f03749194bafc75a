/*
 * Serves the login-state check under /check. loginstate collects productId, appId, state and a
 * menu code into a map, passes it to LoginStateManager.state and returns the result as JavaScript
 * text. The menu code is taken from the key parameter or, when that is blank, pulled out of the
 * referer's query string by getMenuCode. getMenuCode also reads a sign parameter that carries
 * Base64-encoded JSON.
 */
package com.telnono.tmssso.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.jfinal.kit.StrKit;
import com.jfinal.render.ContentType;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.manager.LoginStateManager;
import com.telnono.tmssso.core.utils.StringUtils;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description: 登录认证
 */
@RequestMapping("/check")
public class CheckLoginStateController extends JbootController {

    private LoginStateManager loginStateManager = ClientContext.getInstance(LoginStateManager.class);

    /**
     * 登录状态检查
     */
    public void loginstate() {
        String productId = this.getPara("productId");
        String appId = this.getPara("appId");
        String state = this.getPara("state");
        String code = this.getPara("key");
        Map<String, String> param = new HashMap<>(2);
        param.put("productId", productId);
        param.put("appId", appId);
        param.put("state", state);
        // An explicit key parameter wins; the referer is parsed only when it is blank.
        if (StrKit.notBlank(code)) {
            param.put("authToMenuCode", code);
        } else {
            param.put("authToMenuCode", this.getMenuCode(this.getReferer()));
        }
        // Rendered with a JavaScript content type, so the caller gets script text, not JSON.
        renderText(loginStateManager.state(param), ContentType.JAVASCRIPT);
    }

    /**
     * 从referer中获取menuCode，便于直接跳转至相应菜单
     *
     * @param referer URL
     * @return 目标值
     * <p>
     * referer可能是多个参数，例如：
     * targetCode=200004&amp;sign=eyJ0aW1lc3RhbXAiOiIxNjIxNDQ2NDE2ODQ0IiwiYWNjb3VudCI6ImRldmVsb3BlciJ9
     * 或者
     * sign=eyJ0aW1lc3RhbXAiOiIxNjIxNTUxMDM0MzMzIiwiYWNjb3VudCI6ImRldmVsb3BlciJ9
     */
    private String getMenuCode(String referer) {
        if (StringUtils.isEmpty(referer)) {
            return null;
        }
        // Without a "?" there is no query to read, so the result is null.
        if (referer.contains("?")) {
            String code = null;
            // ?之后的参数
            String afterPart = referer.substring(referer.indexOf("?") + 1);
            // Matches sign, targetCode, code or menuCode followed by "=", allowing spaces around
            // the name and "="; each value runs up to the next "&".
            Matcher matcher = Pattern.compile("\\s*sign\\s*=\\s*([^\\&]*)|\\s*targetCode\\s*=\\s*([^\\&]*)|\\s*code\\s*=\\s*([^\\&]*)|\\s*menuCode\\s*=\\s*([^\\&]*)")
                    .matcher(afterPart);
            Map<Object, Object> map = new HashMap<>();
            while (matcher.find()) {
                // Whitespace is removed so that the prefix checks below see exactly "name=".
                String part = matcher.group().replaceAll("\\s", "");
                // 开头一定是targetCode、sign、code、menuCode的某一个，sign为Base64编码的JSON
                if (part.startsWith("sign=")) {
                    String sign = part.replace("sign=", "");
                    try {
                        // sign 可能经过URL编码(如 %3D)：先解百分号编码，Base64中的+原样保留
                        String signText = new String(Base64.getDecoder().decode(URLDecoder.decode(sign.replace("+", "%2B"))));
                        String signJson = URLDecoder.decode(signText);
                        // Every key of the decoded JSON is added and overwrites earlier entries. A
                        // targetCode, menuCode or code inside sign therefore wins whatever its
                        // position: if sign comes later it overwrites, and if it comes earlier the
                        // plain parameter is skipped.
                        map.putAll(JSON.parseObject(signJson, Map.class));
                    } catch (IllegalArgumentException | JSONException e) {
                        // 无效的sign不影响其余参数
                    }
                } else if (part.startsWith("targetCode=")) {
                    // Only the first non-blank occurrence of each plain parameter is kept; blank
                    // values are never stored.
                    if (!map.containsKey("targetCode")) {
                        code = part.replace("targetCode=", "");
                        if (StrKit.notBlank(code)) {
                            map.put("targetCode", code);
                        }
                    }
                } else if (part.startsWith("code=")) {
                    if (!map.containsKey("code")) {
                        code = part.replace("code=", "");
                        if (StrKit.notBlank(code)) {
                            map.put("code", code);
                        }
                    }
                } else if (part.startsWith("menuCode=")) {
                    if (!map.containsKey("menuCode")) {
                        code = part.replace("menuCode=", "");
                        if (StrKit.notBlank(code)) {
                            map.put("menuCode", code);
                        }
                    }
                }
            }
            // An empty map means nothing usable was found.
            if (map.isEmpty()) {
                return null;
            } else {
                // Priority is targetCode, then menuCode, then code. For example,
                // "code=7&targetCode=200004" returns 200004. A map holding only other keys from
                // sign returns null.
                if (map.containsKey("targetCode")) {
                    return map.get("targetCode").toString();
                } else if (map.containsKey("menuCode")) {
                    return map.get("menuCode").toString();
                } else if (map.containsKey("code")) {
                    return map.get("code").toString();
                } else {
                    return null;
                }
            }
        }
        // Reached only when the referer has no "?".
        return null;
    }

}
