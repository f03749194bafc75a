/*
 * Wraps a single Int flag, isClearCache, stored as a number, not Boolean.
 */
package com.telnono.potato.data.model

data class CacheManagementBean(
    val isClearCache: Int
)
