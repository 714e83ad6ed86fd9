/*
 * Stand-in for MapLibre's org.maplibre.android.maps.MapView: a plain (empty) view that hands out its
 * MapLibreMap, reports style loads to its listeners and, when scroll gestures are on, turns a finger
 * drag into a camera move (Web Mercator at the camera's zoom, 512 dp tiles), as the real view does.
 * Only the members StreetBasemap calls.
 */
package org.maplibre.android.maps

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Hands out a single MapLibreMap and passes style results to its listeners, but unlike MapLibre's
 * real MapView this stub draws no tiles, its lifecycle calls do nothing except let onDestroy mute
 * later callbacks, and touch input only pans.
 */
class MapView(context: Context, private val options: MapLibreMapOptions) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishLoadingMapListener {
        fun onDidFinishLoadingMap()
    }

    private val map = MapLibreMap(this)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val finishListeners = mutableListOf<OnDidFinishLoadingMapListener>()
    private var destroyed = false
    private var lastX = 0f
    private var lastY = 0f

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() {
        destroyed = true
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { if (!destroyed) callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners += listener
    }

    fun removeOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failListeners -= listener
    }

    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) {
        finishListeners += listener
    }

    fun removeOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) {
        finishListeners -= listener
    }

    internal fun reportStyleLoaded() {
        if (!destroyed) finishListeners.toList().forEach { it.onDidFinishLoadingMap() }
    }

    internal fun reportStyleFailed(message: String) {
        if (!destroyed) failListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!options.scrollGestures) return false
        // Only drags that pan the camera are handled here; pinch zoom, rotate, tilt and fling,
        // which MapLibre's view supports, are ignored, and the zoom-gesture option is never read.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val camera = map.cameraPosition
                val target = camera.target ?: return true
                // Dragging the map moves the camera the opposite way by the same number of pixels.
                val scale = 512.0 * 2.0.pow(camera.zoom) * resources.displayMetrics.density
                val x = (target.longitude + 180.0) / 360.0 - (event.x - lastX) / scale
                val phi = target.latitude.coerceIn(-85.0511, 85.0511) * PI / 180.0
                val y = (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 - (event.y - lastY) / scale
                val lat = atan(sinh(PI * (1.0 - 2.0 * y))) * 180.0 / PI
                map.moveCamera(CameraUpdate(CameraPosition(LatLng(lat, x * 360.0 - 180.0), camera.zoom)))
                lastX = event.x
                lastY = event.y
            }
        }
        return true
    }
}
