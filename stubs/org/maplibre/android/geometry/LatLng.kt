/*
 * Stand-in for MapLibre's org.maplibre.android.geometry.LatLng: a latitude/longitude pair, as the
 * camera and StreetBasemap use it.
 */
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)
