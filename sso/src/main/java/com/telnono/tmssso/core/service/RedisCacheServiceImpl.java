/*
 * Gives the application Redis access and Shiro caches. Plain key operations go straight to the
 * default Jboot Redis client, and getCache delegates to the injected Shiro CacheManager.
 * App-config entries are stored under a prefix that the cache manager supplies. Only
 * getCacheToAppConfig, hsetToRedis and setAppCodeToCache add that prefix. get, hget, hexists and
 * removeKeyFromCache use the key exactly as given, so reading or deleting a prefixed entry through
 * them needs the full prefixed key.
 */
package com.telnono.tmssso.core.service;

import com.jfinal.aop.Inject;
import com.jfinal.aop.Singleton;
import com.telnono.tmssso.core.pojo.AppConfigDto;
import com.telnono.tmssso.core.security.shiro.RedisCacheManager;
import com.telnono.tmssso.core.utils.StringUtils;

import io.jboot.Jboot;
import io.jboot.aop.annotation.Bean;
import io.jboot.support.redis.JbootRedis;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;

@Singleton(true)
@Bean
public class RedisCacheServiceImpl implements RedisCacheService {
	
	@Inject
	CacheManager cacheManager;
	
	@Override
	public <K, V> Cache<K, V> getCache(String key) {
		return cacheManager.getCache(key);
	}

	@Override
	public <T> void set(String key, T value) {
		getRedis().set(key, value);
	}

	@Override
	public <T> T get(String key) {
		return getRedis().get(key);
	}

	@Override
	public <T> void hset(String key, String fields, T value) {
		getRedis().hset(key, fields, value);
	}

	@Override
	public <T> void setex(String key, int ex, T value) {
		getRedis().setex(key, ex, value);
	}

	@Override
	public <T> void expire(String key, int ex) {
		getRedis().expire(key, ex);
	}

	@Override
	public AppConfigDto getCacheToAppConfig(String key) {
		// A blank key returns null without touching Redis. Otherwise this reads prefix+key, the
		// same key that setAppCodeToCache writes.
		if(StringUtils.isBlank(key)) return null;
		String prefix = this.getAppEnabledKeyPrefix();
		return getRedis().get(prefix + key);
	}

	public Boolean hexists(String key, Object data) {
		return getRedis().hexists(key, data);
	}

	public Object hget(Object key, Object data) {
		return getRedis().hget(key, data);
	}

	public void hsetToRedis(Object key, Object data, Object value) {
		String prefix = this.getAppEnabledKeyPrefix();
		// Only the hash key gets the prefix; the field is used as given.
		getRedis().hset(prefix+key, data, value);
	}
	
	public void setAppCodeToCache(String key, AppConfigDto value) {
		String prefix = this.getAppEnabledKeyPrefix();
		getRedis().set(prefix+key, value);
	}

	@Override
	public void removeKeyFromCache(String key) {
		getRedis().del(key);
	}
	
	// ~ setters getters ==============================
	
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	

	/*约定获取Redis对象的方式
	 */
	private JbootRedis getRedis() {
		//若用默认的redis，直接调用Jboot.getRedis()获取JRedis对象
		return Jboot.getRedis();
	}
	
	
	/**
	 * redis缓存APP APP的缓存 键值前缀
	 * @return
	 */
	private String getAppEnabledKeyPrefix() {
		// The cast requires the injected CacheManager to be a RedisCacheManager and throws
		// ClassCastException otherwise.
		return ((RedisCacheManager)this.cacheManager).getAppEnabledKeyPrefix();
	}

}
