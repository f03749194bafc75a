/*
 * Drives the sign-in, token, menu, password, QR, open-platform, SaaS and project endpoints of the
 * running server with java.net.http clients. Each client keeps its own cookie store, so it holds
 * its own session. startUacAndSeed runs once, after ServerTestSupport.startServer, since JUnit
 * runs the superclass hook first. It starts the UAC server under stubs/uac as a child JVM, points
 * uac.server.url at it, seeds the users admin and guest and activates project p1. Tests read
 * captchas, plant SMS codes and check stored rows in-process through Redis and Db.
 */
package com.telnono.tmssso.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.aop.Before;
import com.jfinal.captcha.Captcha;
import com.jfinal.plugin.activerecord.Db;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.client.AppClient;
import com.telnono.tmssso.core.manager.UserAuthManager;
import com.telnono.tmssso.core.pojo.ApiMenuVO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.security.shiro.RedisCache;
import com.telnono.tmssso.core.service.ExcludeUserMenuService;
import com.telnono.tmssso.core.shiro.utils.CacheUtils;
import com.telnono.tmssso.core.validator.ChangePwdValidator;

import io.jboot.Jboot;
import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sign-in flows through the server, against the UAC stand-in (stubs/uac) run as a child process.
 */
public class SignInFlowsTest extends ServerTestSupport {
    /**
     * Stored as admin's user_pwd, and also sent as userpwd, which the server accepts in place of
     * the plain password.
     */
    private static final String ADMIN_MD5 = "0192023a7bbd73250516f069df18b500"; // admin123
    /**
     * Child process handle; stopUac destroys it.
     */
    private static Process uac;

    @BeforeClass
    public static void startUacAndSeed() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and the socket releases it before the child binds
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Works whether the JVM runs from the sso module, where the stubs sit at ../stubs/uac, or
        // from the directory above it.
        File root = new File("../stubs/uac").exists() ? new File("..") : new File(".");
        // Runs the single Java source file directly with the current JDK's java, passing the port
        // and the users file; stderr is merged into stdout.
        uac = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/uac/UacServer.java",
                String.valueOf(port), "stubs/uac/users.properties").directory(root).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, so no request goes out before the child
        // reports it is up.
        new BufferedReader(new InputStreamReader(uac.getInputStream())).readLine(); // "UAC stand-in on ..."
        // Set before any test sends a request, pointing uac.server.url at the child's base URL.
        System.setProperty("uac.server.url", "http://127.0.0.1:" + port + "/");
        // Clears rows left from earlier runs, including the uac_id u-77 row that
        // projectActiveAndSlaveUser creates, so the insert below cannot hit duplicate ids or
        // names.
        Db.update("delete from sys_user where id in (9001, 9002) or user_name in ('admin', 'guest') or uac_id='u-77'");
        // admin's password is bound as the fixed hash, while guest's is hashed by the database's
        // md5 function. admin's area 3301 is what tokenAndMenusForSignedInUserOnly expects as
        // user_area_code.
        Db.update("insert into sys_user(id, user_name, user_pwd, mobile, area_id, user_type) values"
                + " (9001, 'admin', ?, '13800000001', '3301', 1), (9002, 'guest', md5('guest123'), '13800000002', '3302', 2)", ADMIN_MD5);
        // Activates project p1. Its app_name, area_id and custom_param come back in
        // loginAuthAnswersAjaxAndRedirectsOtherwise as app_name, area_code and custom_param.
        JSONObject r = json(send(client(), "/project/active", "data=" + enc(
                "{\"app_code\":\"p1\",\"app_name\":\"Demo\",\"area_id\":\"33\",\"custom_param\":{\"logo\":\"l.png\"},\"status\":1}")));
        assertEquals("0", r.getString("code"));
    }

    @AfterClass
    public static void stopUac() {
        // Stops the child so it does not outlive the test JVM.
        uac.destroy();
    }

    @Test
    public void formSignInChecksPasswordAgainstSysUser() throws Exception {
        HttpClient c = client();
        // Each attempt fetches a fresh captcha in the same client session, so only the password
        // differs between the two calls.
        assertEquals("用户名或密码错误", json(send(c, "/login", "userName=admin&password=wrong123&capval=" + captcha(c))).getString("message"));
        JSONObject ok = json(send(c, "/login", "userName=admin&password=admin123&capval=" + captcha(c)));
        assertEquals("0", ok.getString("code"));
        // The token returned by login must equal the one /user/getToken reports for the same
        // cookie session.
        assertEquals(ok.getJSONObject("data").getString("token"), token(c).getString("token"));
    }

    @Test
    public void loginAuthAnswersAjaxAndRedirectsOtherwise() throws Exception {
        HttpClient c = client();
        // With the ajax header the answer is JSON: the project fields come from the p1 activation,
        // and the token is 32 characters long.
        JSONObject d = json(send(c, "/login/auth", "appId=p1&username=admin&userpwd=admin123", "X-Requested-With", "XMLHttpRequest")).getJSONObject("data");
        assertEquals("Demo", d.getString("app_name"));
        assertEquals("33", d.getString("area_code"));
        assertEquals("{\"logo\":\"l.png\"}", d.getString("custom_param"));
        assertEquals(32, d.getString("token").length());
        // Without the header the answer is a 302, and a back URL on the server's own host is
        // followed as given. Here userpwd is the stored hash rather than the plain password.
        HttpResponse<String> back = send(c, "/login/auth", "appId=p1&username=admin&userpwd=" + ADMIN_MD5 + "&backurl=" + base + "/home");
        assertEquals(302, back.statusCode());
        assertEquals(base + "/home", back.headers().firstValue("Location").get());
        // a back URL on another host is not followed: the sign-in goes to the route
        for (String other : new String[]{"http://app.test/home", "//app.test/home"}) {
            back = send(c, "/login/auth", "appId=p1&username=admin&userpwd=" + ADMIN_MD5 + "&backurl=" + enc(other));
            assertEquals(base + "/", back.headers().firstValue("Location").get());
        }
        // A relative back URL keeps its query and is made absolute on the server's base.
        assertEquals(base + "/home?a=1", send(c, "/login/auth", "appId=p1&username=admin&userpwd=" + ADMIN_MD5 + "&backurl=" + enc("/home?a=1"))
                .headers().firstValue("Location").get());
        // With no backurl, the route / is sent in the tPath header.
        assertEquals("/", send(c, "/login/auth", "appId=p1&username=admin&userpwd=" + ADMIN_MD5).headers().firstValue("tPath").get());
        // A fresh client with a bad password gets code 1.
        assertEquals("1", json(send(client(), "/login/auth", "appId=p1&username=admin&userpwd=bad")).getString("code"));
    }

    @Test
    public void tokenAndMenusForSignedInUserOnly() throws Exception {
        // The expected codes rely on the menu data served by the UAC child process.
        HttpClient c = signedIn("admin", "admin123");
        JSONObject tk = token(c);
        assertEquals("3301", tk.getString("user_area_code"));
        assertEquals("admin", tk.getString("username"));
        JSONArray menus = json(send(c, "/user/auth/getMenuList", null)).getJSONArray("data");
        // Lists keep the order the server returns: 100 then 200 at the top, and 1031, 1032 under
        // 103.
        assertEquals("100,200", codes(menus));
        assertEquals("101,103", codes(menus.getJSONObject(0).getJSONArray("child")));
        assertEquals("1031,1032", codes(menus.getJSONObject(0).getJSONArray("child").getJSONObject(1).getJSONArray("child")));
        // The path suffix selects module 2, whose only top-level menu is 300.
        assertEquals("300", codes(json(send(c, "/user/auth/getMenuList/2", null)).getJSONArray("data")));
        assertEquals("1031,1032", codes(json(send(c, "/user/auth/getChildMenuList/103", null)).getJSONArray("data")));
        // getChildMenuList applies the exclusion, so 200 shows only 201. getAllMenus below still
        // lists 202, so the exclusion does not apply there.
        assertEquals("201", codes(json(send(c, "/user/auth/getChildMenuList/200", null)).getJSONArray("data"))); // ExcludeMenu202
        // data is an object keyed by menu code, e.g. 200 maps to [201, 202].
        JSONObject all = json(send(c, "/user/auth/getAllMenus", null)).getJSONObject("data");
        assertEquals("201,202", codes(all.getJSONArray("200")));
        assertEquals("301,302", codes(all.getJSONArray("300")));
        // guest holds none of the module permissions, an anonymous caller holds nothing
        assertEquals("/unauth", URI.create(send(signedIn("guest", "guest123"), "/user/auth/getAllMenus", null)
                .headers().firstValue("Location").get()).getPath());
        // An anonymous caller is redirected with 302 here rather than answered with JSON, while
        // /user/getToken answers code 1.
        assertEquals(302, send(client(), "/user/auth/getMenuList", null).statusCode());
        assertEquals("1", json(send(client(), "/user/getToken", null)).getString("code"));
    }

    @Test
    public void modpwdNeedsBothFieldsAndChangesThePassword() throws Exception {
        HttpClient c = signedIn("admin", "admin123");
        // A missing newpwd gives the missing-parameter message.
        assertEquals("缺少重要参数", json(send(c, "/user/auth/modpwd", "userpwd=admin123")).getString("message"));
        assertEquals("原密码错误", json(send(c, "/user/auth/modpwd", "userpwd=nope1234&newpwd=admin456")).getString("message"));
        assertEquals("0", json(send(c, "/user/auth/modpwd", "userpwd=admin123&newpwd=admin456")).getString("code"));
        // The stored value must change to this fixed hash.
        assertEquals("1a145a23d6e47aadfe2063f1f951e691", Db.queryStr("select user_pwd from sys_user where id=9001"));
        // Restores admin's hash, so tests that sign in with admin123 pass whatever order JUnit
        // runs them in.
        Db.update("update sys_user set user_pwd=? where id=9001", ADMIN_MD5);
    }

    /** Test-only action behind ChangePwdValidator. */
    @RequestMapping("/test/changepwd")
    public static class ChangePwdController extends JbootController {
        /**
         * index answers code 0 only when ChangePwdValidator lets the request through.
         */
        @Before(ChangePwdValidator.class)
        public void index() {
            renderJson(new RespJsonData("0", ""));
        }
    }

    @Test
    public void changePwdValidatorComparesNewAndRepeatedPassword() throws Exception {
        // The repeated password is appended per case: admin456 matches newPassword and admin789
        // does not.
        String form = "userPassword=admin123&newPassword=admin456&rePassword=";
        // Anonymous clients are used, so this route and its validator run without a sign-in.
        assertEquals("0", json(send(client(), "/test/changepwd", form + "admin456")).getString("code"));
        assertEquals("两次输入密码不一致，请重新输入！", json(send(client(), "/test/changepwd", form + "admin789")).getString("message"));
    }

    /** Test-only menu exclusion, found on the class path by UserAuthCotroller: a new list without menu 202. */
    public static class ExcludeMenu202 implements ExcludeUserMenuService {
        @Override
        public List<ApiMenuVO> excludeHandle(List<ApiMenuVO> menus) {
            // Builds a new list in the same order, e.g. codes [201, 202] become [201]; the input
            // list is left as is.
            return menus.stream().filter(m -> !"202".equals(m.getCode())).collect(Collectors.toList());
        }
    }

    @Test
    public void logoutAndTokenLogout() throws Exception {
        HttpClient c = signedIn("admin", "admin123");
        // Keeps the token so the UAC can be asked about it directly after logout.
        String tk = token(c).getString("token");
        assertEquals("0", json(send(c, "/logout/token", null)).getString("code"));
        assertEquals("1", json(send(c, "/user/getToken", null)).getString("code"));
        // After /logout/token the UAC itself rejects the old token, not just the local session.
        assertEquals("token无效", AppClient.userInfo("p1", tk).getMessage());
        // A second session covers plain /logout, which is checked only through the local token
        // lookup.
        HttpClient c2 = signedIn("admin", "admin123");
        assertEquals("0", json(send(c2, "/logout", null)).getString("code"));
        assertEquals("1", json(send(c2, "/user/getToken", null)).getString("code"));
    }

    @Test
    public void qrTicketCheckAuthCancel() throws Exception {
        HttpClient page = client();
        // The page polls a ticket nobody has used yet and first sees WAIT.
        assertEquals("WAIT", json(send(page, "/qr/login/check?qrTicket=T1", null)).getJSONObject("data").getString("state"));
        // A signed-in guest authorizes T1 from a different client, and the polling page then sees
        // AUTH with guest's name.
        assertEquals("0", json(send(signedIn("guest", "guest123"), "/qr/login/auth?qrTicket=T1", null)).getString("code"));
        JSONObject d = json(send(page, "/qr/login/check?qrTicket=T1", null)).getJSONObject("data");
        assertEquals("AUTH", d.getString("state"));
        assertEquals("guest", d.getString("userName"));
        // The result is ignored; T2 is polled once before it is cancelled.
        send(page, "/qr/login/check?qrTicket=T2", null);
        assertEquals("0", json(send(page, "/qr/login/cancel?qrTicket=T2", null)).getString("code"));
        // A cancelled ticket answers code 1.
        assertEquals("1", json(send(page, "/qr/login/check?qrTicket=T2", null)).getString("code"));
        assertEquals("缺少重要参数qrTicket", json(send(page, "/qr/login/check", null)).getString("message"));
    }

    @Test
    public void openPlatformCodeIsExchangedOnce() throws Exception {
        String q = "/open/platform/login/auth?code=WX-CODE-1&platform=wechat&appId=p1";
        // Each call uses a fresh client; data reports the user admin and the source qrcode.
        JSONObject d = json(send(client(), q, null)).getJSONObject("data");
        assertEquals("admin", d.getString("userName"));
        assertEquals("qrcode", d.getString("source"));
        // The same code fails the second time, so each code can be exchanged only once.
        assertEquals("1", json(send(client(), q, null)).getString("code"));
    }

    @Test
    public void saasMgrUrlsCarryAppAndSignedAccount() throws Exception {
        HttpClient c = signedIn("admin", "admin123");
        String url = json(send(c, "/saas/userMgr?appId=p1", null)).getJSONObject("data").getString("url");
        // The URL is the configured user-manager URL followed by p1 and mgrSign.
        assertTrue(url, url.startsWith(Jboot.configValue("web.project.user.mgr.url") + "p1&mgrSign="));
        // Decodes everything after mgrSign=, which is 8 characters, from Base64 into JSON whose
        // account must be admin.
        String sign = new String(Base64.getDecoder().decode(url.substring(url.indexOf("mgrSign=") + 8)), StandardCharsets.UTF_8);
        assertEquals("admin", JSON.parseObject(sign).getString("account"));
        assertTrue(json(send(c, "/saas/roleMgr?appId=p1", null)).getJSONObject("data").getString("url")
                .startsWith(Jboot.configValue("web.project.role.mgr.url") + "p1&"));
        // Without a session, the timeout message comes back instead of a URL.
        assertEquals("登录超时，请重新登录", json(send(client(), "/saas/roleMgr?appId=p1", null)).getString("message"));
    }

    @Test
    public void projectActiveAndSlaveUser() throws Exception {
        HttpClient c = client();
        send(c, "/project/active", "data=" + enc("{\"app_code\":\"p2\",\"app_name\":\"Two\",\"area_id\":\"44\",\"status\":1}"));
        // CacheUtils is read in-process because the server runs in this JVM; activation must put
        // p2's config in the cache.
        assertEquals("Two", CacheUtils.getAppConfigDto("p2").getAppName());
        // An array payload syncs each element, and data counts them, here 1.
        JSONObject sync = json(send(c, "/project/slaveUser?appId=p2", "data=" + enc("[{\"uac_id\":\"u-77\",\"user_name\":\"synced\",\"mobile\":\"139\"}]")));
        assertEquals(1, sync.getIntValue("data"));
        // A single object is also accepted, and the same uac_id updates the existing row's mobile.
        send(c, "/project/slaveUser?appId=p2", "data=" + enc("{\"uac_id\":\"u-77\",\"user_name\":\"synced\",\"mobile\":\"140\"}"));
        assertEquals("140", Db.queryStr("select mobile from sys_user where uac_id='u-77'"));
        // status 0 deactivates p2 and removes its cached config.
        send(c, "/project/active", "data=" + enc("{\"app_code\":\"p2\",\"status\":0}"));
        assertNull(CacheUtils.getAppConfigDto("p2"));
        // An unknown appId gets the not-found message.
        assertEquals("项目不存在", json(send(c, "/project/slaveUser?appId=nope", "data=[]")).getString("message"));
    }

    @Test
    public void checkLoginStateScript() throws Exception {
        HttpClient c = signedIn("admin", "admin123");
        // The Referer carries both code=7 and targetCode=200004, and the expected result shows
        // that targetCode wins.
        HttpResponse<String> r = c.send(HttpRequest.newBuilder(URI.create(base + "/check/loginstate?appId=p1&state=s9"))
                .header("Referer", "http://app.test/x?code=7&targetCode=200004").build(), HttpResponse.BodyHandlers.ofString());
        // The answer is a script, not JSON.
        assertTrue(r.headers().firstValue("Content-Type").get().contains("javascript"));
        // Extracts the object literal between "var s =" (7 characters) and the first semicolon,
        // which assumes no earlier ; in the body and none inside the JSON.
        JSONObject s = JSON.parseObject(r.body().substring(r.body().indexOf("var s =") + 7, r.body().indexOf(";")));
        assertTrue(s.getBooleanValue("login"));
        assertEquals("admin", s.getString("username"));
        assertEquals("200004", s.getString("authToMenuCode"));
        assertEquals("s9", s.getString("state"));
        // For an anonymous caller with no Referer, login is false and the key parameter becomes
        // authToMenuCode.
        String anon = send(client(), "/check/loginstate?appId=p1&key=55", null).body();
        assertTrue(anon, anon.contains("\"login\":false") && anon.contains("\"authToMenuCode\":\"55\""));
        // a URL-encoded sign is read; a sign that is no Base64 is passed over
        String sign = Base64.getEncoder().encodeToString("{\"targetCode\":\"300\"}".getBytes(StandardCharsets.UTF_8));
        // A URL-encoded Base64 sign holding targetCode 300 gives 300.
        assertEquals("300", authToMenuCode("http://app.test/x?sign=" + enc(sign)));
        // A sign that cannot be decoded falls back to the code parameter, 7.
        assertEquals("7", authToMenuCode("http://app.test/x?sign=no-base64!&code=7"));
    }

    /**
     * Requests the script on a fresh client with only the given Referer and returns its
     * authToMenuCode; any status other than 200 fails the test.
     */
    private static String authToMenuCode(String referer) throws Exception {
        HttpResponse<String> r = client().send(HttpRequest.newBuilder(URI.create(base + "/check/loginstate?appId=p1"))
                .header("Referer", referer).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return JSON.parseObject(r.body().substring(r.body().indexOf("var s =") + 7, r.body().indexOf(";"))).getString("authToMenuCode");
    }

    @Test
    public void mobileSignInWithSmsCode() throws Exception {
        // Plants the SMS code directly in Redis, keyed by the prefix plus guest's mobile number.
        new RedisCache<String, Object>().put(UserAuthManager.MOBILE_CODE_PREFIX + "13800000002", "654321");
        HttpClient c = client();
        assertEquals("验证码错误或已过期", json(send(c, "/login/mobile", "account=13800000002&password=111111&appId=p1")).getString("message"));
        // The right code signs in the user whose mobile matches, guest, and the session's token
        // then shows guest.
        JSONObject ok = json(send(c, "/login/mobile", "account=13800000002&password=654321&appId=p1"));
        assertEquals("guest", ok.getJSONObject("data").getString("username"));
        assertEquals("guest", token(c).getString("username"));
        // Reusing the code from a new client must not return 0; only that the code is non-zero is
        // checked, not which one.
        assertFalse("0".equals(json(send(client(), "/login/mobile", "account=13800000002&password=654321&appId=p1")).getString("code")));
    }

    private static HttpClient client() {
        // Each client has its own CookieManager and so its own server session. Redirects are not
        // followed, so tests can read the 302 and its Location.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private static HttpClient signedIn(String user, String pwd) throws Exception {
        HttpClient c = client();
        // Signs in through /login/auth as ajax, which needs no captcha, and fails the test unless
        // code is 0.
        assertEquals("0", json(send(c, "/login/auth", "appId=p1&username=" + user + "&userpwd=" + pwd, "X-Requested-With", "XMLHttpRequest")).getString("code"));
        return c;
    }

    /** GET when form is null, else POST of the form. */
    private static HttpResponse<String> send(HttpClient c, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // HttpRequest.Builder.headers rejects an empty or odd-length array, so it is called only
        // when name/value pairs are given.
        if (headers.length > 0) {
            b.headers(headers);
        }
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject json(HttpResponse<String> r) {
        return JSON.parseObject(r.body());
    }

    private static JSONObject token(HttpClient c) throws Exception {
        // The data object of /user/getToken for this client's session.
        return json(send(c, "/user/getToken", null)).getJSONObject("data");
    }

    private static String captcha(HttpClient c) throws Exception {
        // Fetching the image sets the captcha cookie; the response itself is discarded.
        send(c, "/login/captcha", null);
        // Takes the first cookie stored for the server's base URI whose name contains captcha; its
        // value is the Redis key suffix.
        for (HttpCookie k : ((CookieManager) c.cookieHandler().get()).getCookieStore().get(URI.create(base))) {
            if (k.getName().contains("captcha")) {
                return ((Captcha) Jboot.getRedis().get("RedisCaptchaCache_" + k.getValue())).getValue();
            }
        }
        // Reached only when the server set no such cookie.
        throw new AssertionError("no captcha cookie");
    }

    /**
     * Joins the code fields with commas: [{code:101},{code:103}] gives 101,103, and an empty array
     * gives an empty string.
     */
    private static String codes(JSONArray menus) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menus.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(menus.getJSONObject(i).getString("code"));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        // Form-encodes JSON payloads and back URLs, e.g. /home?a=1 becomes %2Fhome%3Fa%3D1.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
