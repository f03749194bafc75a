/*
 * Wraps a single integer and gains value-based equals, hashCode and copy as a data class.
 */
package com.telnono.potato.data.model

data class Refreshbean(
    val isRefresh: Int
)
