package com.telnono.potato.data.model

import com.google.gson.annotations.SerializedName

/**
 * App功能设置数据模型
 */
data class AppFunction(
    @SerializedName("android_use") val androidUse: Int,
    @SerializedName("fun_setting_name") val funSettingName: String,
    @SerializedName("is_use") val isUse: Int,
    @SerializedName("ios_use") val iosUse: Int,
    @SerializedName("fun_setting_id") val funSettingId: Int,
    @SerializedName("setting_param_content") var settingParamContent: String,
    var paramsJson: String,
    @SerializedName("fun_type_id") val funTypeId: String,
    @SerializedName("fun_code") val funCode: Int
)
