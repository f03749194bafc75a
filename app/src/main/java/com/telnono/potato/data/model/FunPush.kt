package com.telnono.potato.data.model

/**
 * 消息推送功能
 * @param auroraPush 极光推送开关
 * @param auroraAK 极光 AppKey
 * @param localMsg 本地弹框开关
 */
data class FunPush(val auroraPush: Int, val auroraAK: String, val localMsg: Int)
