/*
 * Groups bottom bar settings, kept as Int flags and color strings, with its BottomMenuListBean
 * entries.
 */
package com.telnono.potato.data.model

data class BottomNavigationBean(
    val isUse: Int,
    val menuHight: Int,
    val menuSplitColor: String,
    val menuBackColor: String,
    val menuIconColor: String,
    val menuCheckColor: String,
    val menuList: List<BottomMenuListBean>
)
