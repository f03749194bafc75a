/*
 * Contract that turns an app code and an ApiUserDto into the per-project user-info map.
 */
package com.telnono.tmssso.core.service;

import com.telnono.tmssso.core.pojo.ApiUserDto;

import java.util.Map;

public interface UserExtendService {

    Map<String, Object> getProjectUserInfo(String appCode, ApiUserDto apiUser);
}
