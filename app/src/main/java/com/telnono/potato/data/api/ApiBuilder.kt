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
		if (mJsonObj == null) {
			mJsonObj = JSONObject()
		}
		// The token is added on every serialisation and replaces any param already named token.
		mJsonObj!!.put("token", token)
		return mJsonObj.toString()
	}

	companion object {

		/**
		 * There is one shared builder, so params added through the companion accumulate across all
		 * callers.
		 */
		private val mApi = ApiBuilder()

		fun addParam(key: String, value: String): ApiBuilder {
			mApi.addParam(key, value)
			return mApi
		}
	}
}
