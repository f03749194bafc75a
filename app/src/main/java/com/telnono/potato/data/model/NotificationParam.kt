package com.telnono.potato.data.model

/**
 * 通知参数
 */
data class NotificationParam(
    val title: String,       // 通知标题
    val content: String,     // 通知内容
    val subContent: String = "",// 通知付标题
    val url: String,         // 要打开的网页地址
    val openUrlInApp: Boolean = false,   // 是否回到app并打开新的展位
    val delay: Long,      // 延迟时间
    val id:Int = 1        // 通知 ID
)
