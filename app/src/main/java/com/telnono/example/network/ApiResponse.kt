/*
 * Unwraps server replies into success or failure, so subclasses implement only onSuccess and
 * onFailure.
 */
package com.telnono.example.network

import com.telnono.architecture.network.BaseResponse
import com.telnono.architecture.network.ResponseException
import com.telnono.potato.data.model.ResponseWrapper

import io.reactivex.disposables.Disposable

abstract class ApiResponse<T> : BaseResponse<ResponseWrapper<T>>() {

	abstract fun onSuccess(res: T)

	override fun onNext(t: ResponseWrapper<T>) {
		// Only 0 counts as success; any other code, say 5, reaches onFailure with errCode 5, the
		// server's msg and no cause.
		if (t.code != 0) {
			onFailure(ResponseException(t.code, t.msg, null))
		} else {
			onSuccess(t.data)
		}
	}

	override fun onSubscribe(d: Disposable) {

	}

	override fun onComplete() {

	}
}
