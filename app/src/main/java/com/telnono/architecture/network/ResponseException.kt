/*
 * Maps thrown errors to an error code and a fixed message, and keeps the original throwable as the
 * cause.
 */
package com.telnono.architecture.network

import android.net.ParseException

import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import java.net.UnknownHostException

import org.json.JSONException

import retrofit2.HttpException

class ResponseException(var errCode: Int, var errMsg: String, cause: Throwable?) : Exception(cause) {

	var throwable: Throwable? = cause

	companion object {

		/**
		 * Codes count up from 10000: parse is 10001, network is 10002 and unknown host is 10003.
		 */
		const val ERROR_UNKNOWN = 10000
		const val ERROR_PARSE = ERROR_UNKNOWN + 1
		const val ERROR_NETWORK = ERROR_PARSE + 1
		const val ERROR_UNKNOWN_HOST = ERROR_NETWORK + 1

		fun handleError(e: Throwable): ResponseException {
			// Any HTTP error response maps to ERROR_NETWORK whatever its status; unmatched
			// throwables, such as socket timeouts, fall through to ERROR_UNKNOWN.
			return if (e is HttpException) {
				ResponseException(ERROR_NETWORK, "网络错误", e)
			} else if (e is UnknownHostException) {
				ResponseException(ERROR_UNKNOWN_HOST, "未知域名", e)
			} else if (e is JsonParseException
				|| e is JSONException
				|| e is MalformedJsonException
				|| e is ParseException
			) {
				ResponseException(ERROR_PARSE, "解析错误", e)

			} else {
				ResponseException(ERROR_UNKNOWN, "未知错误", e)
			}
		}
	}

}
