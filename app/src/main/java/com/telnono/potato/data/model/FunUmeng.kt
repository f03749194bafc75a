package com.telnono.potato.data.model

/**
 * 友盟统计功能
 * @param androidAK Android AK
 * @param iosAK iOS AK
 */
data class FunUmeng(val androidAK: String, val iosAK: String)
