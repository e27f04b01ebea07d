/*
 * Hands a location fix to a waiting caller through a shared AtomicReference and CountDownLatch;
 * the status and provider callbacks do nothing.
 */
package com.privevia.app.util

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class CurrentLocationListener(
    private val result: AtomicReference<Location?>,
    private val latch: CountDownLatch
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The location is stored before the countdown, so a thread released by the latch finds it
        // in the reference.
        result.set(location)
        latch.countDown()
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit
}
