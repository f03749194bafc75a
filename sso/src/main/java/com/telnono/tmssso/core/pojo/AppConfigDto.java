/*
 * Per-project settings built from a saas_project_info row. fastjson fills these camelCase fields
 * from the row's column map.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;

/**
 * 项目(APP)配置，缓存于 redis
 */
public class AppConfigDto implements Serializable {

    private String areaId;
    private String appName;
    /**
     * Holds JSON text when the platform pushed custom_param as an object, because active
     * serializes nested objects before storing them.
     */
    private String customParam;

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }
}
