/*
 * Keeps one lazily created settings object holding host and debug flag; the companion setters
 * write to it and return it so calls can chain.
 */
package com.telnono.architecture

class AConfig {
	var host: String = ""
	var isDebug: Boolean = false

	companion object {
		@Volatile private var mAConfig: AConfig? = null

		val instance: AConfig
			get() {
				if (mAConfig == null) {
					synchronized(this) {
						// Checked again inside the lock so that two racing threads still create
						// only one instance.
						if (mAConfig == null) {
							mAConfig = AConfig()
						}
					}
				}
				return mAConfig!!
			}

		fun setHost(host: String): AConfig {
			instance.host = host
			return instance
		}

		fun setDebug(debug: Boolean): AConfig {
			instance.isDebug = debug
			return instance
		}
	}
}
