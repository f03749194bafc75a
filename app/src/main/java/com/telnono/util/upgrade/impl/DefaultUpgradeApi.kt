/*
 * Builds the JSON request body for the update server from the installed version code, the package
 * name and a fixed app_type of 1.
 */
package com.telnono.util.upgrade.impl

import org.json.JSONObject

/**
 * 默认的更新参数api
 */
data class DefaultUpgradeApi(var version_code: Long, var app_package_name: String)
{
    fun toJsonString() = JSONObject().apply {
        put("version_code", version_code)
        put("app_package_name", app_package_name)
        put("app_type", 1)
    }.toString()
}
