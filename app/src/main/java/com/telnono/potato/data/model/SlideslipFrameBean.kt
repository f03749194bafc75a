/*
 * Groups integer options and string values for the title and menu, plus one nested
 * SystemMenuListBean and a list of CustomMenuListBean items.
 */
package com.telnono.potato.data.model

data class SlideslipFrameBean(
    val isUse: Int,
    val titleShow: Int,
    val titleColor: String,
    val titleBackStyle: Int,
    val titleColorStyle: String,
    val titleBackImg: String,
    val menuBackColor: String,
    val menuIconColor: String,
    val menuColor: String,
    val sysMenuList: SystemMenuListBean,
    val menuList: List<CustomMenuListBean>
)
