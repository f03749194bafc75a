/*
 * Runs the bridge's network methods from a page through PageHost against a local HTTP server on
 * port 18090, which starts before and stops after each test. The tests cover cache lifetimes, the
 * ajax path, encrypted calls, the WebSocket address and round trip, and file upload. Answers come
 * back three ways: as the script entry's JSON reply, as a script completing callback "cb" (read
 * with completed()), or as a page handler call (read with handler()). The ajax path rewrites
 * APPREQUEST asset URLs to the server, form-encodes the body, adds clientid and sign headers and
 * caches replies.
 */
package com.telnono.potato.dsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnono.architecture.network.ApiClient;
import com.telnono.example.network.ApiService;
import com.telnono.potato.App;
import com.telnono.potato.TestInput;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.util.PrefUtils;
import com.telnono.potato.ws.WebsocketManager;
import com.telnono.stubs.backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Cache, ajax proxy, WebSocket and upload, called from a page against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JsNetworkApiTest {
    private PageHost page;

    /**
     * The server is started for every test, so a test can stop it midway, as the cache check in
     * the ajax test does.
     */
    @Before
    public void setUp() throws Exception {
        BackendServer.start(18090); // the address the manifest's meta-data names
        page = new PageHost();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void cacheKeepsValueUntilItExpires() throws Exception {
        // The value of "t" is the entry's lifetime; a negative one leaves the entry already
        // expired.
        page.call("setCache", new JSONObject("{\"k\":\"user\",\"v\":\"ann\",\"t\":60}"));
        page.call("setCache", new JSONObject("{\"k\":\"old\",\"v\":\"x\",\"t\":-1}"));
        // The entry's reply carries the stored value in "data"; an expired or never-set key
        // answers an empty string, not null.
        assertEquals("ann", page.call("getCache", "user").getString("data"));
        assertEquals("", page.call("getCache", "old").getString("data"));
        assertEquals("", page.call("getCache", "none").getString("data"));

        // An entry without "t" is refused with a toast, and the earlier value for the same key is
        // kept.
        page.call("setCache", new JSONObject("{\"k\":\"user\",\"v\":\"bob\"}")); // no expiry given
        assertEquals("保存失败", page.toast());
        assertEquals("ann", page.call("getCache", "user").getString("data"));
    }

    @Test
    public void ajaxGoesThroughInterceptorsSignedAndIsCached() throws Exception {
        // The app secret is the HMAC key for the sign header checked below.
        App.Companion.getInstance().appSecret = "0123456789abcdef";
        // The path after APPREQUEST (/user/list) is what the server receives, and the action query
        // parameter is signed; cacheRequest 60 inside param makes the reply cacheable.
        JSONObject spec = new JSONObject().put("url", "file:///android_asset/www/APPREQUEST/user/list?action=user.List")
                .put("method", "POST").put("headers", new JSONObject().put("X-Page", "p1"))
                .put("body", "{\"param\":\"{\\\"cacheRequest\\\":60}\",\"note\":\"salt&pepper=1+1%\"}");
        page.call("onAjaxRequest", spec);
        // The ajax reply completes callback "cb" with a JSON string holding statusCode, headers
        // and responseText.
        JSONObject rsp = new JSONObject((String) page.completed());
        assertEquals(200, rsp.getInt("statusCode"));
        assertTrue(rsp.getJSONObject("headers").has("content-type"));
        JSONObject echo = new JSONObject(rsp.getString("responseText")).getJSONObject("data");
        assertEquals("/user/list", echo.getString("path"));
        // Each body field is sent form-encoded: param's JSON, and note with &, =, + and % escaped
        // as %26, %3D, %2B and %25, so the value arrives unchanged.
        assertEquals("param=%7B%22cacheRequest%22%3A60%7D&note=salt%26pepper%3D1%2B1%25", echo.getString("body"));
        JSONObject headers = echo.getJSONObject("headers");
        assertEquals("p1", headers.getString("x-page"));
        // The clientid header carries the device id.
        assertEquals(PrefUtils.getDeviceId(App.Companion.getContext()), headers.getString("clientid"));
        // The sign is the HMAC-MD5 of the action followed by the param string, e.g. "user.List" +
        // "{\"cacheRequest\":60}", keyed by the app secret.
        assertEquals(com.telnono.potato.util.StringUtils.hmacMD5("user.List{\"cacheRequest\":60}", "0123456789abcdef"),
                headers.getString("sign"));

        // An identical reply with the server down shows the second request never left the app.
        BackendServer.stop(); // the same request is answered from the cache
        page.call("onAjaxRequest", spec);
        assertEquals(rsp.toString(), new JSONObject((String) page.completed()).toString());
    }

    @Test
    public void ajaxEncryptsApiEncBodyWithTheAppSecret() throws Exception {
        String id = PrefUtils.getDeviceId(App.Companion.getContext());
        // The secret is fetched from the server for this device id, so the bridge's encryption and
        // the server's decryption share one key.
        App.Companion.getInstance().appSecret = ((ApiService) ApiClient.Companion.getService())
                .getSecret("{\"client_id\":\"" + id + "\"}").blockingFirst().getData().getAppSecret();
        // The server echoes the action and param it decrypted; here the action comes from the
        // query string.
        page.call("onAjaxRequest", new JSONObject().put("url", "file:///android_asset/www/APPREQUEST/api/enc?action=order.Get")
                .put("method", "POST").put("headers", new JSONObject()).put("body", "{\"param\":\"{\\\"id\\\":7}\"}"));
        JSONObject rsp = new JSONObject(new JSONObject((String) page.completed()).getString("responseText"));
        assertEquals("order.Get", rsp.getJSONObject("data").getString("action"));
        assertEquals("{\"id\":7}", rsp.getJSONObject("data").getString("param"));
        // With no action in the query string, the body's own action field is used, as the echo of
        // order.List shows.
        page.call("onAjaxRequest", new JSONObject().put("url", "file:///android_asset/www/APPREQUEST/api/enc")
                .put("method", "POST").put("headers", new JSONObject()).put("body", "{\"action\":\"order.List\",\"param\":\"{}\"}"));
        rsp = new JSONObject(new JSONObject((String) page.completed()).getString("responseText"));
        assertEquals("order.List", rsp.getJSONObject("data").getString("action"));

        // A spec without url still completes the callback: statusCode 0, with the JSON library's
        // message as responseText.
        page.call("onAjaxRequest", new JSONObject().put("method", "GET").put("headers", new JSONObject()));
        JSONObject noUrl = new JSONObject((String) page.completed());
        assertEquals(0, noUrl.getInt("statusCode"));
        assertEquals("No value for url", noUrl.getString("responseText"));
    }

    @Test
    public void plainAjaxHandlerSendsAGetWithoutBody() throws Exception {
        App.Companion.getInstance().appSecret = "0123456789abcdef";
        // AjaxHandler is called directly, so its CompletionHandler answer is handed to the test
        // thread through a future.
        CompletableFuture<Object> done = new CompletableFuture<>();
        // A plain http URL goes to the server as is, with no APPREQUEST rewriting.
        AjaxHandler.onAjaxRequest(new JSONObject().put("url", "http://127.0.0.1:18090/web/user/list?id=3").put("method", "GET")
                .put("headers", new JSONObject()).put("timeout", 5000), new CompletionHandler<Object>() {
            public void complete(Object value) { done.complete(value); }
            public void complete() { done.complete(null); }
            public void setProgressData(Object value) { }
        });
        JSONObject rsp = new JSONObject((String) done.get(10, TimeUnit.SECONDS));
        assertEquals(200, rsp.getInt("statusCode"));
        // The server echoes the method, so GET is confirmed to be sent.
        assertEquals("GET", new JSONObject(rsp.getString("responseText")).getJSONObject("data").getString("method"));
    }

    @Test
    public void releaseBuildTalksToTheSocketServerOverTls() {
        // Only the scheme changes with the build mode; host, port 18091 and path stay the same.
        assertEquals("ws://127.0.0.1:18091/ws", ConfigUtils.getWssUrl()); // dev build: the loopback stand-in
        TestInput.meta("BUILD_MODE", "release");
        assertEquals("wss://127.0.0.1:18091/ws", ConfigUtils.getWssUrl());
    }

    @Test
    public void sendMessageGoesOverTheWebSocketAndTheReplyComesBack() throws Exception {
        WebsocketManager.getInstance().connect();
        // The message is sent only after the socket reports connected, because await pumps the
        // main looper until then.
        page.await(WebsocketManager.getInstance()::isConnected);
        // The reply reaches the page's onMessage handler with the request's key and the server's
        // response; the url is sent under the /web/ prefix.
        page.call("sendMessage", "{\"url\":\"chat/send\",\"data\":{\"text\":\"hi\"},\"key\":\"k1\"}");
        JSONObject reply = new JSONObject(page.handler("onMessage").getString(0));
        assertEquals("k1", reply.getString("key"));
        JSONObject data = reply.getJSONObject("response").getJSONObject("data");
        assertEquals("/web/chat/send", data.getString("path"));
        assertEquals("hi", data.getJSONObject("params").getString("text"));

        page.call("sendMessage", "chat/send"); // not JSON: an empty request goes out
        reply = new JSONObject(page.handler("onMessage").getString(0));
        // The server answers the empty request with code 1.
        assertEquals(1, reply.getJSONObject("response").getInt("code"));
    }

    @Test
    public void uploadFilePostsMultipartAndAnswersTheAddress() throws Exception {
        // A file in the cache directory may be uploaded.
        File file = new File(App.Companion.getContext().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello upload".getBytes());
        page.call("uploadFile", new JSONObject().put("url", "assist/file").put("filePath", file.getPath()));
        // The upload answers the handler with [0, address], and reading that address returns the
        // uploaded bytes.
        JSONArray answer = page.handler("uploadFile");
        assertEquals(0, answer.getInt(0));
        try (java.io.InputStream in = new URL(answer.getString(1)).openStream()) {
            assertEquals("hello upload", new String(in.readAllBytes()));
        }

        File own = new File(App.Companion.getContext().getFilesDir(), "note.txt"); // the app's own data stays
        Files.write(own.toPath(), "hello upload".getBytes());
        page.call("uploadFile", new JSONObject().put("url", "assist/file").put("filePath", own.getPath()));
        // A file under the app's files directory is refused with -1 and a message; nothing is
        // posted.
        assertEquals("[-1,\"无访问权限\"]", page.handler("uploadFile").toString());

        page.call("uploadFile", new JSONObject().put("url", "assist/file"));
        // A missing filePath answers -1 with the parameter error message.
        assertEquals("[-1,\"参数错误\"]", page.handler("uploadFile").toString());
    }
}
