/*
 * Cache contract offering Shiro named caches, generic get and set, hash set and expiring writes.
 * It also has helpers that store, read and delete an AppConfigDto per key.
 */
package com.telnono.tmssso.core.service;

import com.telnono.tmssso.core.pojo.AppConfigDto;

import org.apache.shiro.cache.Cache;

public interface RedisCacheService {

    <K, V> Cache<K, V> getCache(String key);

    <T> void set(String key, T value);

    <T> T get(String key);

    <T> void hset(String key, String fields, T value);

    <T> void setex(String key, int ex, T value);

    <T> void expire(String key, int ex);

    AppConfigDto getCacheToAppConfig(String key);

    void setAppCodeToCache(String key, AppConfigDto value);

    /**
     * ProjectInfoManager passes the app-enabled prefix plus app_code here to drop a deactivated
     * project.
     */
    void removeKeyFromCache(String key);
}
