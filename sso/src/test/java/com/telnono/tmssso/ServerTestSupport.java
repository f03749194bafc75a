package com.telnono.tmssso;

import io.jboot.app.JbootApplication;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.BeforeClass;

/**
 * Starts the SSO server once per test JVM (mode "test": jboot.properties, then jboot-test.properties)
 * on a free loopback port, against local Redis, MariaDB and mosquitto.
 */
public abstract class ServerTestSupport {

    protected static String base;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (base != null) {
            return;
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JbootApplication.run(new String[]{"--jboot.app.mode=test", "--undertow.port=" + port});
        base = "http://127.0.0.1:" + port;
    }

    /** Opens a connection to a server path; the caller sets method, headers and body. */
    protected static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }
}
