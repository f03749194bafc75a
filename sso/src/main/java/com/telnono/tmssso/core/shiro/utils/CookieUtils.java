package com.telnono.tmssso.core.shiro.utils;

/**
 * cookie 有效时间(秒)，由 RedisCacheManager.setTimeout 同步
 */
public class CookieUtils {

    public static int timeout;
}
