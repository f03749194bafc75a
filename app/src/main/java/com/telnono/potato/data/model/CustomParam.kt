package com.telnono.potato.data.model

/**
 * 自定义参数
 * @param key key
 * @param value value
 */
data class CustomParam(val key: String = "", val value: String = "")
