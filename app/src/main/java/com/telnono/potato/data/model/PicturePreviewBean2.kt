/*
 * Holds three integer fields plus a string list that callers can still modify in place.
 */
package com.telnono.potato.data.model

data class PicturePreviewBean2(val direction: Int, val index: Int,val showSaveBtn: Int, val picList: MutableList<String>)
