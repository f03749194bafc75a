/*
 * Contract for a location source that reports its result to a MyLocationListener.
 */
package com.telnono.potato.module.location

interface Locationable {

    fun location(listener: MyLocationListener)

}
