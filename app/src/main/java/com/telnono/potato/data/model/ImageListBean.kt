/*
 * Immutable value pairing an image URL with its integer position index.
 */
package com.telnono.potato.data.model

data class ImageListBean(
    val imgUrl: String,
    val imgIndex: Int
)
