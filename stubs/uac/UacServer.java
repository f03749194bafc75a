/*
 * Stand-in for the remote sign-in server (UAC) that the SSO server's AppClient calls; the real one
 * cannot be had. JDK only: java stubs/uac/UacServer.java [port] [users file]
 * (default port 18081, default users file stubs/uac/users.properties). It answers in the
 * {code,message,data} shape: checks a user name and MD5 password against the users file, issues a
 * fresh token per sign-in and forgets it on token logout, gives the token's user, menus and
 * permissions, changes passwords in memory, keeps QR tickets through check, auth and cancel, and
 * exchanges single-use open-platform codes from the users file for a token.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UacServer {
    private static final Properties users = new Properties();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** qrTicket -> {state, user, token}; state WAIT, AUTH or CANCEL. */
    private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        String file = args.length > 1 ? args[1] : "stubs/uac/users.properties";
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", UacServer::handle);
        server.start();
        System.out.println("UAC stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) {
        String body;
        try {
            Map<String, String> p = params(ex);
            body = answer(ex.getRequestURI().getPath(), p);
        } catch (Exception e) {
            body = resp("1", String.valueOf(e), null);
        }
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static String answer(String path, Map<String, String> p) {
        String user;
        switch (path) {
            case "/api/sso/login":
                user = p.get("username");
                String pwd = users.getProperty(user + ".password");
                if (pwd == null || !pwd.equalsIgnoreCase(p.getOrDefault("password", ""))) {
                    return resp("1", "用户名或密码错误", null);
                }
                return resp("0", "登录成功", "{\"accessToken\":" + q(issue(user)) + "}");
            case "/api/sso/userInfo":
                user = tokens.get(p.getOrDefault("token", ""));
                return user == null ? resp("1", "token无效", null) : resp("0", "", userJson(user));
            case "/api/sso/menuList":
                user = tokens.get(p.getOrDefault("token", ""));
                return user == null ? resp("1", "token无效", null) : resp("0", "", menus(user, p.get("module")));
            case "/api/sso/tokenLogout":
                return tokens.remove(p.getOrDefault("token", "")) == null
                        ? resp("1", "token无效", null) : resp("0", "退出成功", null);
            case "/api/sso/modPwd":
                user = tokens.get(p.getOrDefault("token", ""));
                if (user == null || !users.getProperty(user + ".password").equalsIgnoreCase(p.get("oldPwd"))) {
                    return resp("1", "原密码错误", null);
                }
                users.setProperty(user + ".password", p.get("newPwd"));
                return resp("0", "修改成功", null);
            case "/api/sso/qr/check":
                String[] t = tickets.computeIfAbsent(p.get("qrTicket"), k -> new String[]{"WAIT", null, null});
                if ("CANCEL".equals(t[0])) {
                    return resp("1", "二维码已取消", null);
                }
                return resp("0", "", "{\"state\":" + q(t[0]) + ",\"userName\":" + q(t[1]) + ",\"accessToken\":" + q(t[2]) + "}");
            case "/api/sso/qr/auth":
                t = tickets.get(p.getOrDefault("qrTicket", ""));
                if (t == null || !"WAIT".equals(t[0]) || users.getProperty(p.get("account") + ".id") == null) {
                    return resp("1", "二维码已失效", null);
                }
                tickets.put(p.get("qrTicket"), new String[]{"AUTH", p.get("account"), issue(p.get("account"))});
                return resp("0", "授权成功", null);
            case "/api/sso/qr/cancel":
                t = tickets.get(p.getOrDefault("qrTicket", ""));
                if (t == null) {
                    return resp("1", "二维码已失效", null);
                }
                tickets.put(p.get("qrTicket"), new String[]{"CANCEL", null, null});
                return resp("0", "已取消", null);
            case "/api/sso/openPlatform/auth":
                user = (String) users.remove("opencode." + p.get("platform_type") + "." + p.get("code"));
                if (user == null) {
                    return resp("1", "授权码无效", null);
                }
                return resp("0", "授权成功", "{\"accessToken\":" + q(issue(user)) + ",\"userName\":" + q(user)
                        + ",\"source\":" + q(p.get("source")) + "}");
            default:
                return resp("404", "unknown path " + path, null);
        }
    }

    private static String issue(String user) {
        String tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tk, user);
        return tk;
    }

    private static String userJson(String u) {
        StringBuilder perms = new StringBuilder();
        for (String s : users.getProperty(u + ".permissions", "").split(",")) {
            if (!s.isBlank()) {
                perms.append(perms.length() == 0 ? "" : ",").append(q(s.trim()));
            }
        }
        return "{\"id\":" + users.getProperty(u + ".id") + ",\"userName\":" + q(u)
                + ",\"mobile\":" + q(users.getProperty(u + ".mobile")) + ",\"photo\":" + q(users.getProperty(u + ".photo"))
                + ",\"mgr\":" + users.getProperty(u + ".mgr", "false") + ",\"permissions\":[" + perms + "]}";
    }

    /** The menus of one module, or of all modules when none is named. */
    private static String menus(String u, String module) {
        StringBuilder sb = new StringBuilder();
        for (String key : users.stringPropertyNames()) {
            if (key.startsWith(u + ".menus.") && (module == null || key.equals(u + ".menus." + module))) {
                String arr = users.getProperty(key).trim();
                arr = arr.substring(1, arr.length() - 1).trim();
                if (!arr.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(arr);
                }
            }
        }
        return "[" + sb + "]";
    }

    private static String resp(String code, String message, String dataJson) {
        return "{\"code\":" + q(code) + ",\"message\":" + q(message) + ",\"data\":" + (dataJson == null ? "null" : dataJson) + "}";
    }

    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int i = part.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
