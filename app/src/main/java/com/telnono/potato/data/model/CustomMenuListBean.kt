/*
 * Holds one custom menu entry: icon, title, link, Int click type and position.
 */
package com.telnono.potato.data.model

data class CustomMenuListBean(
    val menuIcon: String,
    val menuTitle: String,
    val menuLink: String,
    val clickType: Int,
    val menuIndex: Int
)
