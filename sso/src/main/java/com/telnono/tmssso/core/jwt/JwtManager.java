/*
 * Issues and verifies HS256-signed JWTs whose subject is a JSON map of caller parameters, and
 * keeps the current request's parameters in a thread-local so later code on the same thread can
 * read them. A caller parses a token with parseJwtToken, passes the resulting map to holdJwts,
 * reads values through getPara or getParas, and calls releaseJwts when done. Signing and verifying
 * both build the key from the same Base64 secret through generalKey.
 */
package com.telnono.tmssso.core.jwt;

import com.jfinal.json.FastJson;
import com.jfinal.kit.StrKit;

import io.jboot.Jboot;
import io.jboot.support.jwt.JwtConfig;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JwtManager {
	private static final JwtManager me = new JwtManager();
	private JwtConfig jwtConfig = Jboot.config(JwtConfig.class);
	
	/**
	 * Per-thread parameter map; it must be cleared with releaseJwts, since a pooled thread would
	 * otherwise carry one request's values into the next.
	 */
	private ThreadLocal<Map> jwtThreadLocal = new ThreadLocal<Map>();

    public static JwtManager me() {
		return me;
	}

	/**
     * 存储当前线程的jwt，以及jwt所附带的参数
     * @param params
     */
    public void holdJwts(Map params) {
    	jwtThreadLocal.set(params);
    }

    /**
     * 清除当前线程的jwt信息
     */
    public void releaseJwts() {
    	jwtThreadLocal.remove();
    }


    /**
     * Returns null when nothing is held on this thread; the unchecked cast only fails at the
     * caller's assignment if the stored type differs.
     */
    public <T> T getPara(String key) {
        Map map = jwtThreadLocal.get();
        return (T) (map == null ? null : map.get(key));
    }

    public Map getParas() {
        return jwtThreadLocal.get();
    }

    public String getHttpHeaderName() {
        return jwtConfig.getHttpHeaderName();
    }
    
    /**
     * 解析jwt
     * @param secret
     * @param jwt
     * @return
     */
    public Map parseJwtToken(String secret, String jwt){
        // This sits outside the try, so a secret that is not valid Base64 throws instead of
        // returning null.
        SecretKey key = generalKey(secret);

        try {
            Claims claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jwt).getBody();
            String subject = claims.getSubject();

            if (StrKit.isBlank(subject)) {
                return null;
            }

            Map map = FastJson.getJson().parse(subject, HashMap.class);
            // Adds the token's expiration Date under expire, or null when the token was created
            // without one.
            map.put("expire", claims.getExpiration());
            return map;

        } catch (Throwable throwable) {
            // Any failure above, such as a bad signature, an expired token or a subject that is
            // not JSON, is swallowed and reported as null.
            return null;
        }
        
    }
    
    /**
     * 生成jwt
     * @param secret
     * @param params
     * @return
     */
    public String createJwtToken(String secret, Map params) {
        SecretKey key = generalKey(secret);

        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);

        // Writes into the caller's own map, so the passed params gain this key as a side effect.
        params.put("isuuedAt", now);
        String json = FastJson.getJson().toJson(params);

        JwtBuilder builder = Jwts.builder()
                .setIssuedAt(nowDate)
                .setSubject(json)
                .signWith(signatureAlgorithm, key);

        // A non-positive validity period yields a token with no expiry; a value of 3600000, taken
        // as milliseconds, sets the expiration one hour after now.
        if (jwtConfig.getValidityPeriod() > 0) {
            long EXPIRE_MILLIS = now + jwtConfig.getValidityPeriod();
            Date expDate = new Date(EXPIRE_MILLIS);
            builder.setExpiration(expDate);
        }

        return builder.compact();
    }
    
    private SecretKey generalKey(String secret) {
        byte[] encodedKey = Base64.getDecoder().decode(secret);
        SecretKey key = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
        return key;
    }
}
