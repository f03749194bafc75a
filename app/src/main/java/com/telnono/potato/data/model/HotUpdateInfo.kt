package com.telnono.potato.data.model

import com.google.gson.annotations.SerializedName

/**
 * 热更新信息
 */
data class HotUpdateInfo(
    /**
     * 打包类型
     */
    @SerializedName("app_package_type")
    val launchType: Int,
    /**
     * 打包网址
     */
    @SerializedName("app_package_web")
    val launchUrl: String,
    /**
     * 打包资源URL
     */
    @SerializedName("app_package_resource")
    val launchHtml: String,
    /**
     * 首页目录
     */
    @SerializedName("index_path")
    val indexPath: String,
    /**
     * 版本状态
     */
    @SerializedName("version_status")
    val versionStatus: Int,

    /**
     * 功能列表
     */
    @SerializedName("funList")
    val funList: List<AppFunction>
)
