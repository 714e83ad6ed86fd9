/*
 * Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMapOptions: the options StreetBasemap
 * sets when it builds a MapView. The gesture flags decide whether the stand-in MapView lets a drag
 * move the camera.
 */
package org.maplibre.android.maps

class MapLibreMapOptions {
    var scrollGestures = true
        private set
    var zoomGestures = true
        private set

    fun textureMode(enabled: Boolean): MapLibreMapOptions = this
    fun scrollGesturesEnabled(enabled: Boolean): MapLibreMapOptions = apply { scrollGestures = enabled }
    fun zoomGesturesEnabled(enabled: Boolean): MapLibreMapOptions = apply { zoomGestures = enabled }
    fun tiltGesturesEnabled(enabled: Boolean): MapLibreMapOptions = this
    fun rotateGesturesEnabled(enabled: Boolean): MapLibreMapOptions = this
    fun attributionEnabled(enabled: Boolean): MapLibreMapOptions = this
    fun logoEnabled(enabled: Boolean): MapLibreMapOptions = this
}
