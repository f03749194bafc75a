/*
 * Pairs a method name with its argument string, and toJsonString turns the pair into a Gson JSON
 * object with the fields method and args.
 */
package com.telnono.potato.plugincallable.data

import com.google.gson.Gson

data class JPushParam(val method: String, val args: String) {

    /**
     * 序列化
     */
    fun toJsonString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
