/*
 * Caches region strings by region id in the "caffeine" cache, all under one shared cache name,
 * with put, get and remove helpers.
 */
package com.telnono.tmssso.core.utils;

import io.jboot.components.cache.JbootCacheManager;

/**
 * 地区编码缓存配置
 */
public class RegionCacheUtil {

    private static final String AREA_CODE_CACHE_KEY = "saas:region";
    /**
     * 5个小时失效
     */
    private static Integer LIVESECONDS = 60 * 60 * 5;

    /**
     * 获取地区编码缓存
     */
    public static String getRegionCache(Integer regionId) {
        return JbootCacheManager.me().getCache("caffeine").get(AREA_CODE_CACHE_KEY, regionId);
    }

    /**
     * 删除地区编码缓存
     */
    public static void delRegionCache(Integer regionId) {
        JbootCacheManager.me().getCache("caffeine").remove(AREA_CODE_CACHE_KEY, regionId);
    }

    /**
     * 存入地区编码缓存
     */
    public static void putRegionCache(Integer regionId, String region) {
        // The entry expires after LIVESECONDS, which is 60 × 60 × 5 = 18000 seconds, or five
        // hours.
        JbootCacheManager.me().getCache("caffeine").put(AREA_CODE_CACHE_KEY, regionId, region, LIVESECONDS);
    }


}
