/*
 * Exercises the Redis-backed stores: RedisCacheService set and get, RedisCacheManager finding a
 * cache it stored earlier together with that cache's timeout, and RedisCache keys and values
 * agreeing with get.
 */
package com.telnono.tmssso.core.security.shiro;

import com.jfinal.aop.Aop;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.service.RedisCacheService;

import io.jboot.Jboot;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RedisStoreTest extends ServerTestSupport {

    @Test
    public void cacheServiceReadsBackWhatItSets() {
        RedisCacheService service = Aop.get(RedisCacheService.class);
        service.set("RedisStoreTest.set", "value-1");
        assertEquals("value-1", service.get("RedisStoreTest.set"));
    }

    @Test
    public void cacheManagerFindsTheCacheItStored() {
        RedisCacheManager manager = (RedisCacheManager) Aop.get(CacheManager.class);
        // Deleting the stored entry makes the first getCache create the cache afresh with timeout
        // 600.
        Jboot.getRedis().del(RedisCache.shiro_cache_prefix + "RedisStoreTest");
        manager.setTimeout(600);
        manager.getCache("RedisStoreTest");
        manager.setTimeout(0);
        // found again: the stored cache with its timeout (600 + 120), not a new one-day cache
        Cache<Object, Object> found = manager.getCache("RedisStoreTest");
        found.put("RedisStoreTest.ttl", "v");
        // An entry put through the found cache must expire within 720 seconds, well under a day's
        // 86400.
        assertTrue(Jboot.getRedis().ttl(RedisCache.shiro_cache_prefix + "RedisStoreTest.ttl") <= 720);
    }

    @Test
    public void keysAndValuesMatchGet() {
        RedisCache<String, String> cache = new RedisCache<>();
        cache.put("RedisStoreTest.key", "v-2");
        // keys() gives keys back as they were put, without shiro_cache_prefix, so each can go
        // straight to get.
        assertTrue(cache.keys().contains("RedisStoreTest.key"));
        for (String k : cache.keys()) {
            if (k.equals("RedisStoreTest.key")) {
                assertEquals("v-2", cache.get(k));
            }
        }
        assertTrue(cache.values().contains("v-2"));
        cache.remove("RedisStoreTest.key");
    }
}
