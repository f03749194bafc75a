package com.telnono.potato.data.model

/**
 * CSS注入功能
 * @param cssType CSS注入类型
 * @param cssLink CSS注入链接
 * @param cssContent CSS注入内容
 */
data class FunCssInject(val cssType: Int, val cssLink: String, val cssContent: String)
