/*
 * Base for request objects whose toJsonString serializes all of their fields, the token included,
 * with a new Gson instance.
 */
package com.telnono.potato.data.api

import com.google.gson.Gson

open class BaseApi {

	var token = ""

	open fun toJsonString(): String {
		return Gson().toJson(this)
	}
}
