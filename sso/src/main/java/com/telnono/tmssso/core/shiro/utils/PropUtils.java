/*
 * Process-wide settings kept in a concurrent map; getValFromPropMap returns null for an unknown
 * key.
 */
package com.telnono.tmssso.core.shiro.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地配置项(由 PropManager 载入)
 */
public class PropUtils {

    public static Map<String, String> propMap = new ConcurrentHashMap<>();

    public static String getValFromPropMap(String key) {
        return propMap.get(key);
    }
}
