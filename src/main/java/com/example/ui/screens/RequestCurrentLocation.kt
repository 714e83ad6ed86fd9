/*
 * Asks the fused location provider for one high-accuracy fix and suspends until the task finishes.
 * The caller's token source can cancel the request.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.tasks.await

/**
 * Lint's permission check is suppressed, so callers must hold location permission before calling.
 */
@SuppressLint("MissingPermission")
suspend fun requestCurrentLocation(context: Context, token: CancellationTokenSource): Location? {
    val client = LocationServices.getFusedLocationProviderClient(context)
    return client.getCurrentLocation(
        Priority.PRIORITY_HIGH_ACCURACY,
        token.token
    ).await()
}
