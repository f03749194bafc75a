/*
 * Static front to one RedisCacheService shared by the whole JVM. setRedisCacheService must run
 * before any other method, since each of them forwards to that instance.
 */
package com.telnono.tmssso.core.shiro.utils;

import com.telnono.tmssso.core.pojo.AppConfigDto;
import com.telnono.tmssso.core.service.RedisCacheService;

import java.util.Map;

/**
 * 缓存操作入口
 */
public class CacheUtils {

    private static RedisCacheService redisCacheService;

    public static void setRedisCacheService(RedisCacheService service) {
        redisCacheService = service;
    }

    public static RedisCacheService getRedisCacheService() {
        return redisCacheService;
    }

    public static AppConfigDto getAppConfigDto(String appId) {
        return redisCacheService.getCacheToAppConfig(appId);
    }

    /**
     * @param appConfigs appId -&gt; 项目配置
     */
    public static void setAppCodeToCache(Map<String, AppConfigDto> appConfigs) {
        // A null map is ignored. Each entry is forwarded as (appId, config), so an empty map makes
        // no calls.
        if (appConfigs != null) {
            appConfigs.forEach(redisCacheService::setAppCodeToCache);
        }
    }

    public static void setex(String key, int seconds, Object value) {
        redisCacheService.setex(key, seconds, value);
    }

    public static Object get(String key) {
        return redisCacheService.get(key);
    }
}
