/*
 * Backs JFinal captcha storage with the shared cache through CacheUtils, under a fixed key prefix.
 */
package com.telnono.tmssso.core.captcha;

import com.jfinal.captcha.Captcha;
import com.jfinal.captcha.ICaptchaCache;
import com.telnono.tmssso.core.shiro.utils.CacheUtils;

public class RedisCaptchaCache implements ICaptchaCache {

    /**
     * The prefix keeps captcha keys apart from other entries in the same cache.
     */
    private final String KEY_PREFIX = "RedisCaptchaCache_";

    @Override
    public void put(Captcha captcha) {
        // 180 is passed as the expiry to CacheUtils.setex.
        CacheUtils.setex(KEY_PREFIX+captcha.getKey(), 180, captcha);
    }

    @Override
    public Captcha get(String key) {
        return (Captcha) CacheUtils.get(KEY_PREFIX+key);
    }

    @Override
    public void remove(String key) {
        CacheUtils.getRedisCacheService().removeKeyFromCache(KEY_PREFIX+key);
    }

    @Override
    public void removeAll() {

    }
}
