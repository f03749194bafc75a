/*
 * Picture preview options, each an Int code, including minimum image dimensions.
 */
package com.telnono.potato.data.model

data class PicturePreviewBean(
    val clickImg: Int,
    val imgMinHight: Int,
    val imgMinWidth: Int,
    val saveAlbum: Int,
    val screenDirection: Int
)
