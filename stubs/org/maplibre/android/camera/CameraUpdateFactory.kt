/*
 * Stand-in for MapLibre's camera classes (org.maplibre.android.camera): the camera position and the
 * update that moves the camera to a point and zoom, with the members StreetBasemap calls.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double)

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(CameraPosition(latLng, zoom))
}
