/*
 * Menu entry holding an index, link and title, nested inside NativeTitleBarBean.
 */
package com.telnono.potato.data.model

data class MenuListBean(
    val menuIndex: Int,
    val menuLink: String,
    val menuTitle: String
)
