/*
 * Per-user lookup keyed by an untyped user id, returning a settings map and a Dept whose set has
 * an open element type.
 */
package com.telnono.tmssso.core.service;

import java.util.Map;
import java.util.Set;

/**
 * 扩展点：本地用户的系统配置及部门
 */
public interface LocalSysInfoExtendService {

    Map<String, Object> getSysInfo(Object userId);

    Dept getDept(Object userId);

    interface Dept {
        Set<?> getSet();
    }
}
