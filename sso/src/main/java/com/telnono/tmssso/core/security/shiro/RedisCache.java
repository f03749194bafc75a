/*
 * Implements Shiro's Cache on top of the Jboot Redis client, storing each entry under the
 * shiro-cache- prefix plus the key's string form, with an expiry. Bulk operations (clear, size,
 * keys, values) find entries through a KEYS scan on that prefix. They therefore see every key
 * carrying it, not only the ones this instance wrote, including the cache objects
 * RedisCacheManager stores under the same prefix.
 */
package com.telnono.tmssso.core.security.shiro;

import io.jboot.Jboot;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis 缓存操作类
 */
public class RedisCache<K, V> implements Cache<K, V>, Serializable {

	public final static String shiro_cache_prefix = "shiro-cache-";

	public final static String shiro_cache_prefix_keys = "shiro-cache-*";

	private transient static Logger log = LoggerFactory
			.getLogger(RedisCache.class);

	/**
	 * 超时时间 1天
	 */
	private long timeout = 1 * 24 * 60 * 60L;

	public RedisCache() {
	}

	public RedisCache(long timeout) {
		this.timeout = timeout;
	}

	public V get(K key) throws CacheException {
		log.debug("根据key:{}从redis获取对象", key);
		return Jboot.getRedis().get(shiro_cache_prefix + key);
	}

	public V put(K key, V value) throws CacheException {
		log.debug("根据key:{}从redis更新对象", key);
		// The timeout is in seconds; the default of 86400 keeps an entry for one day, and each put
		// restarts that expiry.
		Jboot.getRedis().setex(shiro_cache_prefix + key, (int) timeout, value);
		return value;
	}

	public V remove(K key) throws CacheException {
		log.debug("redis cache remove :{}", key.toString());
		// Reads before deleting so the previous value can be returned, or null if the key was
		// absent.
		Object v = Jboot.getRedis().get(shiro_cache_prefix + key);
		Jboot.getRedis().del(shiro_cache_prefix + key);
		return (V) v;
	}

	public void clear() throws CacheException {
		log.debug("清除redis所有缓存对象");
		Set<String> keys = Jboot.getRedis().keys(shiro_cache_prefix_keys);
		if(keys != null && keys.size() > 0) {
		    for(String key : keys) {
            	Jboot.getRedis().del(key);
            }	
		}
	}

	public int size() {
		Set<String> keys = Jboot.getRedis().keys(shiro_cache_prefix_keys);
		log.debug("获取redis缓存对象数量:{}", keys.size());
		return keys.size();
	}

	public Set<K> keys() {
		Set<String> keys = Jboot.getRedis().keys(shiro_cache_prefix_keys);
		log.debug("获取所有缓存对象的key");
		// Strips the prefix, so shiro-cache-abc becomes abc; the returned set holds strings
		// whatever K is.
		return keys.size() == 0 ? Collections.<K> emptySet()
				: (Set<K>) keys.stream().map(k -> k.substring(shiro_cache_prefix.length())).collect(Collectors.toSet());
	}

	public Collection<V> values() {
		Set<String> keys = Jboot.getRedis().keys(shiro_cache_prefix_keys);
		log.debug("获取所有缓存对象的value");
		if (keys.size() == 0) {
			return Collections.emptySet();
		} else {
			// mget is given the full prefixed keys, so the values line up with the scan result.
			return (Collection<V>) Collections
					.unmodifiableCollection(Jboot.getRedis().mget(keys.toArray()));
		}
	}
}
