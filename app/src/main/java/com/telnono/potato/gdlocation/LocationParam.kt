/*
 * Holds location request settings as nullable, mutable properties with defaults.
 * onceLocationLatest defaults to the onceLocation value passed in, because Kotlin evaluates
 * default arguments in order.
 */
package com.telnono.potato.gdlocation

data class LocationParam(
        var locationPurpose: String? = "",
        var locationMode: String? = "Hight_Accuracy",
        var onceLocation: Boolean? = true,
        var locationInterval: Long? = 3000L,//定位间隔
        var stopInterval: Boolean? = false,//是否设置间隔
        var locationCacheEnable: Boolean? = true,
        var needAddress: Boolean? = true,
        var mockEnable: Boolean? = false,
        var onceLocationLatest: Boolean? = onceLocation//重新定位
)
