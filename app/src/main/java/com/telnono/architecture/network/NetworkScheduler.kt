/*
 * Supplies a transformer for compose() that subscribes the upstream work on the IO scheduler and
 * delivers its results on the Android main thread.
 */
package com.telnono.architecture.network

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object NetworkScheduler {
	fun <T> compose(): ObservableTransformer<T, T> {
		return ObservableTransformer { observable ->
			observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
		}
	}
}
