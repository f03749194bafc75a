/*
 * Title and status bar settings stored as Strings and Int codes, with selectButtonList nesting
 * MenuListBean entries and data-class value equality.
 */
package com.telnono.potato.data.model

data class NativeTitleBarBean(
    val appName: String,
    val indexButton: Int,
    val ingleWindow: Int,
    val isBack: Int,
    val refreshButton: Int,
    val selectButton: Int,
    val statusBackColor: String,
    val statusColor: Int,
    val sweepCode: Int,
    val titleBackColor: String,
    val titleColor: String,
    val useTitle: Int,
    val selectButtonList: List<MenuListBean>
)
