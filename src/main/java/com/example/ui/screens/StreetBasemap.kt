/*
 * Shows a MapLibre street map inside Compose and ties the native view's lifecycle to the host
 * lifecycle. A MapView is built once per context and interactivity mode. One effect creates it,
 * registers its listeners and later destroys it. The MapLibreMap handed back asynchronously is
 * kept in the `map` state, and that state drives the later effects: loading the theme style,
 * placing the camera at `center` and `zoom`, and reporting camera moves. The `active` flag makes
 * callbacks that arrive after disposal do nothing.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.model.GeoPoint
import com.example.ui.theme.LocalFiberDark
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * A MapLibre street basemap using OpenFreeMap tiles. It is interactive
 * (scroll/zoom gestures, camera moves reported) when [onCameraMove] is given
 * and static otherwise; the dark theme uses the Positron style.
 */
@Composable
fun StreetBasemap(
    center: GeoPoint,
    zoom: Double,
    modifier: Modifier = Modifier,
    onCameraMove: ((GeoPoint) -> Unit)? = null,
    onStatus: (BasemapStatus) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The listeners outlive recompositions, so they read these holders to always call the latest
    // lambdas without being registered again.
    val currentOnStatus by rememberUpdatedState(onStatus)
    val currentOnCameraMove by rememberUpdatedState(onCameraMove)
    val isStatic = onCameraMove == null
    // Gesture options are fixed when the view is built, so a change between a given and a null
    // onCameraMove builds a new MapView. MapLibre.getInstance runs first because a MapView needs
    // the library initialised.
    val mapView = remember(context, isStatic) {
        MapLibre.getInstance(context.applicationContext)
        MapView(context, MapLibreMapOptions().apply {
            textureMode(true)
            scrollGesturesEnabled(!isStatic)
            zoomGesturesEnabled(!isStatic)
            tiltGesturesEnabled(false)
            rotateGesturesEnabled(false)
            attributionEnabled(false)
            logoEnabled(false)
        })
    }
    // This stays null until getMapAsync delivers the map. The effects keyed on it then run again
    // with a real instance.
    var map by remember(mapView) { mutableStateOf<MapLibreMap?>(null) }

    DisposableEffect(mapView, lifecycle) {
        // A null bundle means no saved map state is restored.
        mapView.onCreate(null)
        // Cleared on dispose so late style or map callbacks from a torn-down view neither report
        // status nor set `map`.
        var active = true
        val styleFailed = MapView.OnDidFailLoadingMapListener {
            if (active) currentOnStatus(BasemapStatus.FAILED)
        }
        val styleLoaded = MapView.OnDidFinishLoadingMapListener {
            if (active) currentOnStatus(BasemapStatus.READY)
        }
        mapView.addOnDidFailLoadingMapListener(styleFailed)
        mapView.addOnDidFinishLoadingMapListener(styleLoaded)
        mapView.getMapAsync { loaded -> if (active) map = loaded }
        // Only start, resume, pause and stop are forwarded; create and destroy come from this
        // effect. addObserver replays events up to the current state, so a resumed host at once
        // sends onStart then onResume.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            active = false
            mapView.removeOnDidFailLoadingMapListener(styleFailed)
            mapView.removeOnDidFinishLoadingMapListener(styleLoaded)
            lifecycle.removeObserver(observer)
            // Pause and stop are called only as far as the host lifecycle had taken the view, so
            // the teardown mirrors the replayed events before onDestroy.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            mapView.onDestroy()
        }
    }

    val dark = LocalFiberDark.current
    LaunchedEffect(map, dark) {
        map?.let {
            // Each theme change reloads the style and reports LOADING again; the listeners above
            // then report READY or FAILED.
            currentOnStatus(BasemapStatus.LOADING)
            val theme = if (dark) "positron" else "liberty"
            it.setStyle(
                Style.Builder()
                    .fromUri("https://tiles.openfreemap.org/styles/$theme")
            )
        }
    }
    // Also runs once the map first arrives. moveCamera jumps there without animation.
    LaunchedEffect(map, center, zoom) {
        map?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(center.lat, center.lng), zoom)
        )
    }
    DisposableEffect(map, isStatic) {
        // Captured so dispose removes the listener from the same map it was added to, even after
        // `map` changes.
        val safeMap = map
        val listener = MapLibreMap.OnCameraMoveListener {
            safeMap?.cameraPosition?.target?.let { target ->
                currentOnCameraMove?.invoke(GeoPoint(target.latitude, target.longitude))
            }
        }
        if (!isStatic) safeMap?.addOnCameraMoveListener(listener)
        onDispose { if (!isStatic) safeMap?.removeOnCameraMoveListener(listener) }
    }

    // Keyed on the view, so a new MapView replaces the destroyed one on screen.
    key(mapView) { AndroidView(factory = { mapView }, modifier = modifier) }
}
