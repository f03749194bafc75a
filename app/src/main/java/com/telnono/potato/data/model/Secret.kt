/*
 * Wraps a single string so it can be passed around and compared by value.
 */
package com.telnono.potato.data.model

data class Secret(
    val secret: String
)
