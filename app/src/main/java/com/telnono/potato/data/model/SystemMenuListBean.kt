/*
 * Holds four integer fields and is nested inside SlideslipFrameBean as its sysMenuList property.
 */
package com.telnono.potato.data.model

data class SystemMenuListBean(
    val isRefresh: Int,
    val isClearCache: Int,
    val sweepCode: Int,
    val isExit: Int
)
