/*
 * Keeps one process-wide ApiClient that builds a Retrofit service for a given interface, with Gson
 * parsing and RxJava2 call adapters on an OkHttp client with 30-second connect and read timeouts.
 * Callers run init once with the interface class and then read the proxy through getService,
 * casting it to that interface.
 */
package com.telnono.architecture.network

import com.telnono.architecture.AConfig

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

class ApiClient private constructor() {
	/**
	 * Null until init runs; each later init replaces it with a new proxy.
	 */
	private var mService: Any? = null

	/**
	 * Builds the Retrofit service of the given interface on AConfig's host, which must end in "/".
	 */
	fun init(service: KClass<*>) {
		val client = OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build()
		val retrofit = Retrofit.Builder()
				.baseUrl(AConfig.instance.host)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
		// Retrofit needs the Java class, so the KClass is turned into one here.
		mService = retrofit.create(service.java)
	}

	companion object {
		@Volatile private var mInstance: ApiClient? = null

		fun getInstance(): ApiClient {
			// Double-checked locking on the @Volatile field lets only one instance be built even
			// when threads race.
			if (mInstance == null) {
				synchronized(this) {
					if (mInstance == null) {
						mInstance = ApiClient()
					}
				}
			}
			return mInstance!!
		}

		/**
		 * Throws if read before init.
		 */
		fun getService(): Any = getInstance().mService!!
	}
}
