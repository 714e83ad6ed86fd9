/*
 * Stand-in for Google Play services' fused location (com.google.android.gms.location), which needs
 * a device's Play services. This plain stand-in answers a current-location request with the
 * platform LocationManager's newest last known fix from its providers (null when there is none or
 * the location permission is missing). Only the members RequestCurrentLocation.kt calls.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        if (cancellationToken?.isCancellationRequested == true) return Tasks.forCanceled()
        val manager = context.getSystemService(LocationManager::class.java) ?: return Tasks.forResult(null)
        val newest = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
        return Tasks.forResult(newest)
    }
}
