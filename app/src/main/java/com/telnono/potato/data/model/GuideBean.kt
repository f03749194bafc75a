package com.telnono.potato.data.model

/**
 * 引导页信息
 * @param versionCode 版本号
 * @param imgList 图片列表
 */
data class GuideBean(val versionCode: Int, val imgList: List<ImageListBean>)
