/*
 * Builds a JSON request string from key/value pairs, creating the object on first use and adding
 * the inherited token when it serializes.
 */
package com.telnono.potato.data.api

import org.json.JSONObject

class ApiBuilder : BaseApi() {

	private var mJsonObj: JSONObject? = null

	fun addParam(key: String, value: String): ApiBuilder {
		if (mJsonObj == null) {
			mJsonObj = JSONObject()
		}
		mJsonObj!!.put(key, value)
		return this
	}

	fun addParam(key: String, value: Long): ApiBuilder {
		if (mJsonObj == null) {
			mJsonObj = JSONObject()
		}
		mJsonObj!!.put(key, value)
		return this
	}

	public override fun toJsonString(): String {
		// With no params added, the result holds only the token.
		if (mJsonObj == null) {
			mJsonObj = JSONObject()
		}
		// The token is read at serialization time, so a token change made before this call is
		// picked up; calling again overwrites the same key.
		mJsonObj!!.put("token", token)
		return mJsonObj.toString()
	}

	companion object {

		/**
		 * Starts a new builder for each request, so params never carry over between callers.
		 */
		fun addParam(key: String, value: String): ApiBuilder {
			return ApiBuilder().addParam(key, value)
		}
	}
}
