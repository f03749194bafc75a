package com.telnono.potato.data.model

/**
 * 定位功能
 * @param localGPS 手机定位开关
 * @param baiduGPS 百度定位开关
 * @param amapGPS 高德定位开关
 * @param baiduAndroidAK 百度Android AK
 * @param baiduIosAK 百度iOS AK
 * @param amapAndroidAK 高德Android AK
 * @param amapIosAK 高德iOS AK
 */
data class FunLocation(
    val localGPS: Int,
    val baiduGPS: Int,
    val amapGPS: Int,
    val baiduAndroidAK: String,
    val baiduIosAK: String,
    val amapAndroidAK: String,
    val amapIosAK: String
)
