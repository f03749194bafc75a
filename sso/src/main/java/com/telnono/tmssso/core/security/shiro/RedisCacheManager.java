/*
 * Hands Shiro a RedisCache for each cache name, storing the cache object itself in Redis so later
 * lookups of the same name reuse its saved timeout. The timeout set here also drives the cookie
 * lifetime in CookieUtils.
 */
package com.telnono.tmssso.core.security.shiro;

import com.telnono.tmssso.core.shiro.utils.CookieUtils;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.Jboot;
import io.jboot.aop.annotation.Bean;

import java.io.Serializable;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存redis管理类
 */
@Bean
public class RedisCacheManager implements CacheManager, Serializable {

	private transient static Logger log = LoggerFactory
			.getLogger(RedisCacheManager.class);
	/**
	 * 有效时间
	 */
	private transient long timeout = 0L;

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Cache<K, V> getCache(String cacheName) throws CacheException {
		if (!StringUtils.hasText(cacheName)) {
			throw new IllegalArgumentException(
					"Cache name cannot be null or empty.");
		}
		log.debug("redis cache manager get cache name is :{}", cacheName);
		// Cache objects live under the same prefix as cache entries, and with no expiry, because
		// set is used rather than setex.
		Cache<K, V> cache = Jboot.getRedis().get(RedisCache.shiro_cache_prefix + cacheName);
		if (cache == null) {
			// Entries outlive the configured timeout by 120 seconds: a timeout of 1800 gives a
			// 1920-second expiry, while zero falls back to the one-day default.
			cache = timeout > 0L ? new RedisCache<K, V>(timeout + 120)
					: (new RedisCache<K, V>());
			Jboot.getRedis().set(RedisCache.shiro_cache_prefix + cacheName, cache);
		}
		return cache;
	}
	/**
     * 缓存APP认证标记前缀
     * @return
     */
    public String getAppEnabledKeyPrefix(){
        return PropUtils.getValFromPropMap("app_name") + ":APP:enabled:";
    }

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		// Narrowed to int for the cookie; caches already stored in Redis keep the timeout they
		// were created with.
		CookieUtils.timeout = (int) timeout;// 同步给cookie
		this.timeout = timeout;
	}

}
