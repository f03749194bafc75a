/*
 * Latitude and longitude pair that serializes itself to JSON through Gson.
 */
package com.telnono.potato.data.model

import com.google.gson.Gson

data class MyLocation(
    val lat: Double,
    val lng: Double
){
    fun toJsonString(): String= Gson().toJson(this)
}
