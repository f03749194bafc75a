/*
 * Plugin entry point taking a string parameter and replying through a Responseable callback.
 */
package com.telnono.potato.plugincallable

interface PluginCallable {
    fun call(param: String, callback: Responseable)
}
