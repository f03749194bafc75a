/*
 * Holds one bottom menu entry with its link, icon, position and Int flags.
 */
package com.telnono.potato.data.model

data class BottomMenuListBean(
    val menuName: String,
    val isDefault: Int,
    val menuLink: String,
    val menuIcon: String,
    val menuIndex: Int,
    val showType: Int
)
