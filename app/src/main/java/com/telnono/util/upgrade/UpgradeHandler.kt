/*
 * Supplies update data on a background thread and receives check-failure messages.
 */
package com.telnono.util.upgrade

import android.content.pm.PackageManager
import org.json.JSONException

interface UpgradeHandler {

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun call(): IUpgrade?

    fun error(errMsg: String)

}
