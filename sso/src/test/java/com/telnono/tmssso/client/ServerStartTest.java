/*
 * Checks the server started by ServerTestSupport over plain HttpURLConnection. /unauth must answer
 * code 2, with or without a .action suffix. The captcha endpoint must serve a JPEG whose Captcha
 * sits in Redis under the cookie's value, and /login must then reject an empty user name and a
 * wrong captcha with their own messages.
 */
package com.telnono.tmssso.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.captcha.Captcha;
import com.telnono.tmssso.ServerTestSupport;

import io.jboot.Jboot;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ServerStartTest extends ServerTestSupport {

    /**
     * Reads the whole body as UTF-8. getInputStream throws on an error status, so these calls
     * expect successful answers.
     */
    private static String body(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject postLogin(String form, String cookie) throws Exception {
        HttpURLConnection c = open("/login");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Sending the captcha cookie lets the server match the request to the captcha it issued
        // for that cookie.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(body(c));
    }

    @Test
    public void unauthAnswersCode2() throws Exception {
        assertEquals("2", JSON.parseObject(body(open("/unauth"))).getString("code"));
        // ActionExtentionHandler strips ".action"
        assertEquals("2", JSON.parseObject(body(open("/unauth.action"))).getString("code"));
    }

    @Test
    public void captchaIsJpegStoredInRedisAndCheckedByLogin() throws Exception {
        HttpURLConnection c = open("/login/captcha");
        assertEquals("image/jpeg", c.getContentType());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(c.getInputStream().readAllBytes())));
        // Takes name=value from the first Set-Cookie header. The part after = is the suffix of the
        // Redis key that holds the Captcha.
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        String key = cookie.substring(cookie.indexOf('=') + 1);
        Captcha captcha = Jboot.getRedis().get("RedisCaptchaCache_" + key);
        assertEquals(4, captcha.getValue().length());

        // An empty user name fails field validation with code 1 and the user-name message.
        JSONObject noUser = postLogin("userName=&password=secret1&capval=" + captcha.getValue(), cookie);
        assertEquals("1", noUser.getString("code"));
        assertEquals("用户名格式不正确", noUser.getString("message"));

        // Picks a guess that can never equal the real value: yyyy only when the real one is zzzz.
        String wrong = captcha.getValue().equals("zzzz") ? "yyyy" : "zzzz";
        JSONObject badCaptcha = postLogin("userName=admin&password=secret1&capval=" + wrong, cookie);
        assertEquals("验证码已过期或不正确", badCaptcha.getString("message"));
        // A fresh connection without cookies still gets the unauthenticated text.
        assertTrue(body(open("/unauth")).contains("未认证"));
    }
}
