/*
 * Checks that JwtManager carries claims through a token made with the configured secret and adds
 * an expiry one validity period ahead. It also checks that a token read with another secret, or
 * with altered trailing characters, parses to null.
 */
package com.telnono.tmssso.core.jwt;

import io.jboot.Jboot;
import io.jboot.support.jwt.JwtConfig;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JwtManagerTest {

    private final String secret = Jboot.config(JwtConfig.class).getSecret();

    @Test
    public void createAndParseCarriesTheClaims() {
        Map<String, Object> claims = new HashMap<>();
        claims.put("userId", 7);
        claims.put("userName", "admin");
        long before = System.currentTimeMillis();
        String jwt = JwtManager.me().createJwtToken(secret, claims);

        Map parsed = JwtManager.me().parseJwtToken(secret, jwt);
        assertEquals(7, parsed.get("userId"));
        assertEquals("admin", parsed.get("userName"));
        long expire = ((Date) parsed.get("expire")).getTime();
        long period = Jboot.config(JwtConfig.class).getValidityPeriod();
        // The lower bound drops the milliseconds of before because the expiry comes back in whole
        // seconds: before 1000750 ms with a period of 60000 allows 1060000 at the least, and the
        // upper bound is the current time plus the period.
        assertTrue(expire >= before / 1000 * 1000 + period && expire <= System.currentTimeMillis() + period);
    }

    @Test
    public void otherSecretOrTamperedTokenParsesToNull() {
        String jwt = JwtManager.me().createJwtToken(secret, new HashMap<>(Map.of("userName", "admin")));
        String other = Base64.getEncoder().encodeToString("another-secret-of-32-bytes-long!".getBytes());
        assertNull(JwtManager.me().parseJwtToken(other, jwt));
        // Changing the last two characters alters the signature segment, so verification fails.
        assertNull(JwtManager.me().parseJwtToken(secret, jwt.substring(0, jwt.length() - 2) + "xx"));
    }
}
