/*
 * Holds four integer values, one per android-prefixed property, compared by value as a data class.
 */
package com.telnono.potato.data.model

data class TakePictureBean(
    val androidPhoto: Int,
    val androidVideo: Int,
    val androidAudio: Int,
    val androidFile: Int
)
