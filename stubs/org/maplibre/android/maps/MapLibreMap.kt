/*
 * Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMap. It draws nothing (the renderer is
 * a native library that cannot load here). setStyle reports the style as loaded (or failed, for a
 * blank address) to its MapView's listeners; moveCamera sets the camera and reports the move to the
 * camera-move listeners, as the real map does. Only the members StreetBasemap calls.
 */
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val cameraMoveListeners = mutableListOf<OnCameraMoveListener>()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    fun setStyle(builder: Style.Builder) {
        val uri = builder.uri
        view.post {
            if (uri.isNullOrBlank()) view.reportStyleFailed("No style address") else view.reportStyleLoaded()
        }
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        cameraMoveListeners.toList().forEach { it.onCameraMove() }
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        cameraMoveListeners += listener
    }

    fun removeOnCameraMoveListener(listener: OnCameraMoveListener) {
        cameraMoveListeners -= listener
    }
}
