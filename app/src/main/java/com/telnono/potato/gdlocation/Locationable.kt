/*
 * Declares one call that starts locating and reports results through a listener.
 */
package com.telnono.potato.gdlocation

interface Locationable {
    fun location(listener: MyLocationListener)
}
