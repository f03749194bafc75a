/*
 * Application entry point that stores itself as the static instance and then sets up utilities,
 * logging, crash handling, network config, websocket settings and update hooks on the main thread.
 * After that it starts unused-resource cleanup and the signature check in the background.
 */
package com.telnono.potato

import android.app.Application
import android.content.Context

import com.blankj.utilcode.util.Utils
import com.telnono.architecture.AConfig
import com.telnono.architecture.network.ApiClient
import com.telnono.example.network.ApiService
import com.telnono.potato.module.hotupdate.HotUpdate
import com.telnono.potato.util.ConfigUtils
import com.telnono.potato.ws.WebsocketManager
import com.telnono.util.cutils.CUtils
import com.telnono.util.logger.CrashHandler
import com.telnono.util.logger.Logger
import com.telnono.util.upgrade.Upgrade

class App : Application() {

	lateinit var appSecret: String

	override fun onCreate() {
		super.onCreate()
		instance = this

		Utils.init(this)
		Logger.init(ConfigUtils.isDebug())
		CrashHandler.getInstance().init(this)
		// setDebug returns the shared AConfig, so host is assigned on that same instance before
		// ApiClient is initialised on the next line.
		AConfig.setDebug(ConfigUtils.isDebug()).host = ConfigUtils.getServerUrl()
		ApiClient.getInstance().init(ApiService::class)
		WebsocketManager.getInstance().initSettings()
		Upgrade.registerActivityLifecycleCallbacks(this)  //检查更新时使用
		asyncInit()
	}

	private fun asyncInit() {
		// Runs on a plain thread so that the deletion and the check do not block onCreate, and
		// nothing waits for the thread to finish.
		Thread(Runnable {
			HotUpdate.getInstance().deleteUnuseResource()  //删除无用资源包
			CUtils.checkSign(this@App)  //校验apk合法性
		}).start()
	}

	companion object {

		var instance: App? = null

		/**
		 * Throws if it is read before onCreate has set instance.
		 */
		val context: Context
			get() = instance!!.applicationContext
	}

}
