/*
 * Observer base that turns any stream error into a ResponseException and hands it to onFailure.
 */
package com.telnono.architecture.network

import io.reactivex.Observer

abstract class BaseResponse<T> : Observer<T> {
	abstract fun onFailure(exception: ResponseException)

	override fun onError(e: Throwable) {
		onFailure(ResponseException.handleError(e))
	}
}
