/*
 * Checks that RegionCacheUtil keeps region names by numeric code and that deleting one code leaves
 * the others readable.
 */
package com.telnono.tmssso.core.utils;

import com.telnono.tmssso.ServerTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RegionCacheUtilTest extends ServerTestSupport {

    @Test
    public void putGetDelete() {
        RegionCacheUtil.putRegionCache(330100, "杭州");
        RegionCacheUtil.putRegionCache(330200, "宁波");
        assertEquals("杭州", RegionCacheUtil.getRegionCache(330100));
        RegionCacheUtil.delRegionCache(330100);
        // A deleted code reads back as null.
        assertNull(RegionCacheUtil.getRegionCache(330100));
        assertEquals("宁波", RegionCacheUtil.getRegionCache(330200));
    }
}
