/*
 * Draws located assets as pins and their cables as polylines over a street basemap, projected with
 * Web Mercator, and turns taps into map edits passed up through callbacks. FieldMapScreen keeps
 * the edit mode, the selected pin, a pending place point, the basemap status and the device
 * location as local state. Each composition derives the pins and their bounds, picks a view from
 * fitView or from the located point, and builds toScreen and toGeo from that view. Taps are
 * hit-tested against pins with toScreen, and taps on empty ground become coordinates through
 * toGeo; the result goes to onUpdateAsset, onSaveCable, or PlaceDeviceDialog and then onSaveAsset.
 * The Mercator helpers must stay exact inverses of each other, so that a moved pin lands under the
 * finger.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.model.AssetType
import com.example.model.FiberCable
import com.example.model.GeoPoint
import com.example.model.NetworkAsset
import com.example.ui.components.assetIcon
import com.example.viewmodel.FiberOpsUiState
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The Map tab: every asset with a known location as a pin over the street basemap, which is fitted
 * to the pins' bounds. In Inspect mode a tapped pin can be traced (the shell traces an ONU upstream
 * and anything else downstream, then shows the Trace tab) or opened in the diagram. Editors also get
 * the other [MapEditMode]s: move a pin (tap the pin, then its new place), place a device at a tapped
 * point, and draw a cable between two tapped pins; and undo the last map edit.
 */
@Composable
fun FieldMapScreen(
    state: FiberOpsUiState,
    onSaveAsset: (NetworkAsset, Boolean, Boolean) -> Unit,
    onSaveCable: (FiberCable, Boolean, Boolean) -> Unit,
    onUpdateAsset: (NetworkAsset) -> Unit,
    onUndoLastMapEdit: () -> Unit,
    onTraceAsset: (NetworkAsset) -> Unit,
    onOpenDiagram: () -> Unit,
    onDragDistanceChanged: (Float) -> Unit,
) {
    // Mode chips and the undo button are shown only to editors, and mode changes only through
    // those chips, so a user without edit rights stays in INSPECT.
    val canEdit = state.currentUserRole.canEditTopology()
    // Mode and selected together form a two-tap gesture. In MOVE_ASSET and DRAW_CABLE, selected
    // holds the first tapped pin until the second tap completes or clears it.
    var mode by remember { mutableStateOf(MapEditMode.INSPECT) }
    var selected by remember { mutableStateOf<NetworkAsset?>(null) }
    // A non-null point opens PlaceDeviceDialog, and both of the dialog's callbacks set it back to
    // null.
    var placeAt by remember { mutableStateOf<GeoPoint?>(null) }
    // Set by the basemap's onStatus callback. It only changes the hint text; pins and taps work in
    // any status.
    var status by remember { mutableStateOf(BasemapStatus.LOADING) }
    // When set, this replaces the fitted view with a zoom-17 view centred on the device. The Fit
    // pins button clears it.
    var located by remember { mutableStateOf<GeoPoint?>(null) }
    // Only an explicit false hides an asset, so a null locationKnown still gives a pin. The hidden
    // assets are the ones offered in PlaceDeviceDialog.
    val pins = state.assets.filter { it.locationKnown != false }
    // With no pins the bounds are null, and fitView then returns its fixed default view.
    val bounds = pins.takeIf { it.isNotEmpty() }?.let { list ->
        GeoBounds(
            list.minOf { it.latitude }, list.maxOf { it.latitude },
            list.minOf { it.longitude }, list.maxOf { it.longitude }
        )
    }
    // There is one painter per asset type, made in the fixed order of AssetType.entries so the
    // remembered calls line up on every composition. Every type is a key, so getValue in the draw
    // loop cannot miss.
    val painters = AssetType.entries.associateWith { rememberVectorPainter(assetIcon(it)) }
    // These are the cable ids named by any suspected fault, and those cables are drawn in red.
    val highlightedCables = state.suspectedFaults.flatMap { it.highlightedCableIds }.toSet()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Launches a one-shot location request and stores the result; a null result leaves located as
    // it was. The trailing Unit makes the lambda return Unit instead of the launched Job.
    val locate = {
        scope.launch {
            val token = CancellationTokenSource()
            requestCurrentLocation(context, token)?.let { located = GeoPoint(it.latitude, it.longitude) }
        }
        Unit
    }
    // If the user grants fine location, the location request runs at once; a denial does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) locate()
    }

    Column(Modifier.fillMaxSize().testTag("field_map")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Picking a mode also drops any half-finished first tap, so a selection from one mode
            // never carries into another.
            if (canEdit) {
                MapEditMode.entries.forEach { entry ->
                    FilterChip(
                        selected = mode == entry,
                        onClick = {
                            mode = entry
                            selected = null
                        },
                        label = { Text(mapEditModeLabel(entry)) },
                        modifier = Modifier.testTag("map_mode_${entry.name}")
                    )
                }
            }
            // This empty weighted box pushes the location and undo buttons to the end of the row.
            Box(Modifier.weight(1f))
            if (located != null) {
                IconButton(onClick = { located = null }) { Icon(Icons.Filled.ZoomOutMap, "Fit pins") }
            }
            // Permission is checked at click time, so the system prompt appears only while fine
            // location is not yet granted.
            IconButton(onClick = {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) locate() else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }) { Icon(Icons.Filled.MyLocation, "My location") }
            if (canEdit) {
                // Undo is enabled only while state.undoDepth is above zero.
                IconButton(
                    onClick = onUndoLastMapEdit,
                    enabled = state.undoDepth > 0,
                    modifier = Modifier.testTag("map_undo")
                ) { Icon(Icons.AutoMirrored.Filled.Undo, "Undo last map edit") }
            }
        }
        // The first matching case wins: a basemap failure, then loading, then no pins, then the
        // prompt for the current mode. INSPECT falls through to the pin count.
        Text(
            when {
                status == BasemapStatus.FAILED -> "Map unavailable."
                status == BasemapStatus.LOADING -> "Loading map…"
                pins.isEmpty() -> "No assets with a known location yet."
                mode == MapEditMode.MOVE_ASSET -> selected?.let { "Tap the new place of ${it.name}." } ?: "Tap the pin to move."
                mode == MapEditMode.PLACE_ASSET -> "Tap the map where the device stands."
                mode == MapEditMode.DRAW_CABLE -> selected?.let { "Tap the pin where the cable from ${it.name} ends." }
                    ?: "Tap the pin where the cable starts."
                else -> "${pins.size} assets on the map."
            },
            Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // The pixel constraints feed the projection, and the dp sizes (maxWidth.value) feed
        // fitView, which works in dp.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val density = LocalDensity.current.density
            val widthPx = constraints.maxWidth.toFloat()
            val heightPx = constraints.maxHeight.toFloat()
            val view = located?.let { MapView2D(it, 17.0) }
                ?: fitView(bounds, maxWidth.value, maxHeight.value)
            // This is pixels per world unit: a 512 dp world at zoom 0, doubled per zoom level,
            // times density. At zoom 17 and density 2 it is 512 × 131072 × 2 = 134,217,728 px.
            val scale = 512.0 * 2.0.pow(view.zoom) * density
            val cx = mercatorX(view.center.lng)
            val cy = mercatorY(view.center.lat)
            // Projects a point, takes its world-unit offset from the view centre, scales it, and
            // adds it to the canvas centre. A pin at the view centre lands at (widthPx / 2,
            // heightPx / 2).
            fun toScreen(lat: Double, lng: Double) = Offset(
                (widthPx / 2 + (mercatorX(lng) - cx) * scale).toFloat(),
                (heightPx / 2 + (mercatorY(lat) - cy) * scale).toFloat()
            )
            // Inverts toScreen: the screen offset is scaled back to world units, y goes through
            // latFromMercator, and x undoes mercatorX.
            fun toGeo(offset: Offset) = GeoPoint(
                latFromMercator(cy + (offset.y - heightPx / 2) / scale),
                (cx + (offset.x - widthPx / 2) / scale) * 360.0 - 180.0
            )
            // Both pointerInput(Unit) blocks start once and never restart. They read these holders
            // so they see the current pins, mode and projection instead of the values from the
            // first composition.
            val currentPins by rememberUpdatedState(pins)
            val currentMode by rememberUpdatedState(mode)
            val currentToScreen by rememberUpdatedState(::toScreen)
            val currentToGeo by rememberUpdatedState(::toGeo)

            StreetBasemap(view.center, view.zoom, Modifier.fillMaxSize(), onStatus = { status = it })
            Canvas(
                Modifier
                    .fillMaxSize()
                    .testTag("field_map_pins")
                    .pointerInput(Unit) {
                        // Only the vertical part of each drag step is reported, and it is
                        // consumed; the map itself does not pan.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            onDragDistanceChanged(dragAmount.y)
                        }
                    }
                    .pointerInput(Unit) {
                        // A pin is hit when the tap lies within 20 dp of its head or 12 dp of its
                        // anchor. At density 2 that is 40 px and 24 px. When several pins are hit,
                        // the one whose anchor is nearest wins.
                        detectTapGestures { tap ->
                            // The nearest pin whose head or tip lies within reach of the tap.
                            val hit = currentPins.map { it to currentToScreen(it.latitude, it.longitude) }
                                .filter { (_, anchor) ->
                                    val head = fieldMapPinHead(anchor, density)
                                    hypot(tap.x - head.x, tap.y - head.y) <= 20f * density ||
                                        hypot(tap.x - anchor.x, tap.y - anchor.y) <= 12f * density
                                }
                                .minByOrNull { (_, anchor) -> hypot(tap.x - anchor.x, tap.y - anchor.y) }
                                ?.first
                            // In INSPECT a tap on empty ground sets selected to null, which closes
                            // the pin card.
                            when (currentMode) {
                                MapEditMode.INSPECT -> selected = hit
                                // The first tap picks the pin to move. A second tap on empty
                                // ground or on the same pin moves it there, and a tap on another
                                // pin switches the choice instead.
                                MapEditMode.MOVE_ASSET -> {
                                    val moving = selected
                                    if (moving == null) {
                                        selected = hit
                                    } else if (hit == null || hit.id == moving.id) {
                                        val point = currentToGeo(tap)
                                        // The moved asset is marked as located, so it stays a pin
                                        // even if its locationKnown was null before.
                                        onUpdateAsset(moving.copy(latitude = point.lat, longitude = point.lng, locationKnown = true))
                                        selected = null
                                    } else {
                                        selected = hit
                                    }
                                }
                                // A tap on an existing pin is ignored here; only empty ground
                                // opens the place dialog.
                                MapEditMode.PLACE_ASSET -> if (hit == null) placeAt = currentToGeo(tap)
                                // A tap on empty ground cancels. A first pin, or the same pin
                                // again, sets the start, and a different pin saves a cable from
                                // the start to it.
                                MapEditMode.DRAW_CABLE -> {
                                    val start = selected
                                    if (hit == null) {
                                        selected = null
                                    } else if (start == null || start.id == hit.id) {
                                        selected = hit
                                    } else {
                                        // The cable is named after both ends. Its length is the
                                        // great-circle distance cut to whole meters, with a
                                        // minimum of 1, so 0.4 m becomes 0 and then 1.
                                        onSaveCable(
                                            FiberCable(
                                                name = "${start.name} – ${hit.name}",
                                                popId = start.popId,
                                                fromAssetId = start.id,
                                                toAssetId = hit.id,
                                                lengthMeters = distanceMeters(start, hit).toLong().coerceAtLeast(1L)
                                            ),
                                            false,
                                            false
                                        )
                                        selected = null
                                    }
                                }
                            }
                        }
                    }
            ) {
                // A cable is skipped if either end is not a pin. Otherwise its path runs from the
                // start, through the decoded waypoints, to the end, and each consecutive pair is
                // drawn as one segment.
                val byId = pins.associateBy { it.id }
                state.cables.forEach { cable ->
                    val from = byId[cable.fromAssetId] ?: return@forEach
                    val to = byId[cable.toAssetId] ?: return@forEach
                    val points = listOf(toScreen(from.latitude, from.longitude)) +
                        cable.decodedWaypoints().map { toScreen(it.lat, it.lng) } +
                        toScreen(to.latitude, to.longitude)
                    val color = if (cable.id in highlightedCables) FieldMapFaultRed else FieldMapRouteBlue
                    points.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 3f * density) }
                }
                // Pins are drawn after the cables so they sit on top, and the selected pin is
                // drawn in its selected style.
                pins.forEach { asset ->
                    drawFieldMapPin(
                        toScreen(asset.latitude, asset.longitude),
                        fieldMapPinColor(asset.parsedType),
                        painters.getValue(asset.parsedType),
                        selected?.id == asset.id
                    )
                }
                // The device location is drawn as a ring, not a pin, so it is never hit-tested.
                located?.let {
                    drawCircle(FieldMapRouteBlue, radius = 6f * density, center = toScreen(it.lat, it.lng), style = Stroke(3f * density))
                }
            }
            // The card shows only in INSPECT, because in the other modes selected is the first tap
            // of an edit.
            val inspected = selected?.takeIf { mode == MapEditMode.INSPECT }
            if (inspected != null) {
                Surface(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).testTag("map_pin_card"),
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 3.dp
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(inspected.name, style = MaterialTheme.typography.titleMedium)
                        Text(inspected.parsedType.displayName, style = MaterialTheme.typography.bodySmall)
                        Row {
                            // Trace passes the inspected asset up, while Open diagram passes
                            // nothing.
                            TextButton(onClick = { onTraceAsset(inspected) }) { Text("Trace") }
                            TextButton(onClick = onOpenDiagram) { Text("Open diagram") }
                            TextButton(onClick = { selected = null }) { Text("Close") }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the map column and is shown whenever a place point is pending.
    placeAt?.let { point ->
        PlaceDeviceDialog(
            point = point,
            unplaced = state.assets.filter { it.locationKnown == false },
            onPlace = { asset ->
                onSaveAsset(asset.copy(latitude = point.lat, longitude = point.lng, locationKnown = true), false, false)
                placeAt = null
            },
            onDismiss = { placeAt = null }
        )
    }
}

/** Places a device at [point]: one of the assets with no location yet, or a new one. */
@Composable
private fun PlaceDeviceDialog(
    point: GeoPoint,
    unplaced: List<NetworkAsset>,
    onPlace: (NetworkAsset) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name starts empty and the type starts at POLE for each new dialog.
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(AssetType.POLE) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Place a device") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chosen point is shown in its encoded form.
                Text(point.encode(), style = MaterialTheme.typography.bodySmall)
                // Choosing a listed asset places that existing asset instead of creating a new
                // one.
                unplaced.forEach { asset ->
                    TextButton(onClick = { onPlace(asset) }) { Text("${asset.name} (${asset.parsedType.displayName})") }
                }
                // The name is capped at 80 characters. The confirm button is enabled only for a
                // non-blank name, and it creates the asset with the name trimmed.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    label = { Text("New device name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AssetType.entries.forEach { entry ->
                        FilterChip(selected = type == entry, onClick = { type = entry }, label = { Text(entry.shortCode) })
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onPlace(NetworkAsset(name = name.trim(), assetType = type.name)) },
                enabled = name.isNotBlank()
            ) { Text("Place new device") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Because the when is exhaustive, a new MapEditMode will not compile until it is given a label
 * here.
 */
private fun mapEditModeLabel(mode: MapEditMode): String = when (mode) {
    MapEditMode.INSPECT -> "Inspect"
    MapEditMode.PLACE_ASSET -> "Place"
    MapEditMode.MOVE_ASSET -> "Move"
    MapEditMode.DRAW_CABLE -> "Cable"
}

/** What the basemap shows: its centre and zoom. */
private data class MapView2D(val center: GeoPoint, val zoom: Double)

// Web Mercator in world units (0..1), the projection the street basemap uses (512 dp tiles).
private fun mercatorX(lng: Double): Double = (lng + 180.0) / 360.0
/**
 * Latitude is clamped to ±85.0511°, the Web Mercator limit, so tan and cos stay finite and the
 * world stays square. The equator gives 0.5, and y falls toward 0 going north, so it grows
 * downward like screen y.
 */
private fun mercatorY(lat: Double): Double {
    val phi = lat.coerceIn(-85.0511, 85.0511) * PI / 180.0
    return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0
}
/**
 * This inverts mercatorY inside the clamped range; for example, y = 0.5 gives 0°.
 */
private fun latFromMercator(y: Double): Double = atan(sinh(PI * (1.0 - 2.0 * y))) * 180.0 / PI

/**
 * Fits [bounds] into a map of [widthDp] × [heightDp] with a margin for the pins; one place is shown
 * at street zoom 17, and no pins at all the wide default view the location picker uses.
 */
private fun fitView(bounds: GeoBounds?, widthDp: Float, heightDp: Float): MapView2D {
    // With no pins this returns a fixed wide view at zoom 6.
    if (bounds == null) return MapView2D(GeoPoint(23.685, 90.356), 6.0)
    val minX = mercatorX(bounds.minLng)
    val maxX = mercatorX(bounds.maxLng)
    // minY comes from maxLat because Mercator y grows southward.
    val minY = mercatorY(bounds.maxLat)
    val maxY = mercatorY(bounds.minLat)
    // The centre is the midpoint in projected space, not the average of the latitudes.
    val center = GeoPoint(latFromMercator((minY + maxY) / 2), ((minX + maxX) / 2) * 360.0 - 180.0)
    // Spans are measured in dp at zoom 0, where the whole world is 512 dp wide.
    val spanX = (maxX - minX) * 512.0
    val spanY = (maxY - minY) * 512.0
    // If all pins share one point, there is nothing to fit, so street zoom 17 is used.
    if (spanX <= 0.0 && spanY <= 0.0) return MapView2D(center, 17.0)
    // Each axis fits its span into the size minus a 96 dp margin, with at least 48 dp left. For
    // example, 400 dp wide and spanX 5.12 dp give log2(304 / 5.12) ≈ 5.89. An axis with zero span
    // stays at 17.
    val zoomX = if (spanX > 0.0) log2((widthDp - 96f).coerceAtLeast(48f) / spanX) else 17.0
    val zoomY = if (spanY > 0.0) log2((heightDp - 96f).coerceAtLeast(48f) / spanY) else 17.0
    // The smaller zoom wins so both axes fit, and the result is held between 1 and 17.
    return MapView2D(center, minOf(zoomX, zoomY).coerceIn(1.0, 17.0))
}

/** Great-circle distance between two assets, for a new cable's length. */
private fun distanceMeters(a: NetworkAsset, b: NetworkAsset): Double {
    // This is the haversine formula on a sphere with the mean Earth radius of 6,371 km; atan(√h /
    // √(1 − h)) equals asin(√h). For example, two points 0.001° of latitude apart come out at
    // about 111 m.
    val lat1 = a.latitude * PI / 180.0
    val lat2 = b.latitude * PI / 180.0
    val dLat = lat2 - lat1
    val dLng = (b.longitude - a.longitude) * PI / 180.0
    val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
    return 2 * 6_371_000.0 * atan(sqrt(h) / sqrt(1 - h))
}
