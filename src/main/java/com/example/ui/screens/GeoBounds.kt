/*
 * Holds a rectangular latitude and longitude range as four minimum and maximum values.
 */
package com.example.ui.screens

internal data class GeoBounds(val minLat: Double, val maxLat: Double, val minLng: Double, val maxLng: Double)
