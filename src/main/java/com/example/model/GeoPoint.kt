/*
 * Converts a coordinate to and from its comma-separated text form.
 */
package com.example.model

import java.util.Locale

/** Coordinate pair stored as a six-decimal "lat,lng" string. */
data class GeoPoint(
    val lat: Double,
    val lng: Double,
) {
    /**
     * Locale.ROOT keeps the dot decimal separator, so the only comma separates the two numbers.
     */
    fun encode(): String = "%.6f,%.6f".format(Locale.ROOT, lat, lng)

    companion object {
        // Returns null unless there are exactly two numeric parts; whitespace is trimmed.
        fun decode(raw: String): GeoPoint? {
            val parts = raw.split(",")
            if (parts.size != 2) return null
            val lat = parts[0].trim().toDoubleOrNull() ?: return null
            val lng = parts[1].trim().toDoubleOrNull() ?: return null
            return GeoPoint(lat, lng)
        }
    }
}
