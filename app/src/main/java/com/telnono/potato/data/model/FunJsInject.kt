package com.telnono.potato.data.model

/**
 * JS注入功能
 * @param jsType JS注入类型
 * @param jsLink JS注入链接
 * @param jsContent JS注入内容
 */
data class FunJsInject(val jsType: Int, val jsLink: String, val jsContent: String)
