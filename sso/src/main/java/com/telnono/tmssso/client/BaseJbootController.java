/*
 * A base controller whose appInfo builds the string map that login endpoints send back to clients.
 */
package com.telnono.tmssso.client;

import com.telnono.tmssso.core.pojo.AppConfigDto;
import com.telnono.tmssso.core.shiro.utils.CacheUtils;

import io.jboot.web.controller.JbootController;

import java.util.HashMap;

/**
 * @description: 父类
 **/
public class BaseJbootController extends JbootController {

    /**
     * Looks up the cached config for appId. If it is found, adds area_code (the area id as text),
     * app_name, custom_param and appid. username and token are added either way, so an unknown
     * appId gives a two-entry map; values may be null.
     */
    protected HashMap<String, String> appInfo(String appId, String username, String token) {
        HashMap<String, String> map = new HashMap<>();
        AppConfigDto dto = CacheUtils.getAppConfigDto(appId);
        if (dto != null) {
            map.put("area_code", dto.getAreaId() + "");
            map.put("app_name", dto.getAppName());
            map.put("custom_param", dto.getCustomParam());
            map.put("appid", appId);
        }
        map.put("username", username);
        map.put("token", token);
        return map;
    }
}
