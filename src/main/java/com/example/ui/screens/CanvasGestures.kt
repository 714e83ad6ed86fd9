/*
 * Runs one gesture loop per touch sequence on the canvas. A single finger that starts on an asset
 * card drags that asset, while a touch that starts on empty space, or that adds a second finger,
 * pans and zooms the view instead. During a drag, progress is shown through dragOffsetDelta, and
 * only on release is the offset converted to diagram units and passed to commitMove. The finally
 * block resets draggingAsset and dragOffsetDelta, so an aborted or cancelled gesture never leaves
 * a half-finished drag on screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.model.NetworkAsset
import kotlin.math.abs

internal suspend fun PointerInputScope.detectCanvasGestures(
    canMove: State<Boolean>,
    currentAssets: State<List<NetworkAsset>>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    draggingAsset: MutableState<NetworkAsset?>,
    dragOffsetDelta: MutableState<Offset>,
    reportPan: State<(Float) -> Unit>,
    commitMove: State<(NetworkAsset, Double, Double) -> Unit>
) = awaitEachGesture {
    var dragged = false
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Topmost asset whose card (136 x 62, scaled by zoom) contains the touch point.
    val hitboxAsset = if (canMove.value) {
        currentAssets.value
            .asReversed()
            .firstOrNull { asset ->
                val screen = worldToScreen(zoom, pan, asset.diagramX, asset.diagramY)
                val width = 136f * zoom.floatValue
                val height = 62f * zoom.floatValue
                down.position.x in screen.x..(screen.x + width) &&
                    down.position.y in screen.y..(screen.y + height)
            }
    } else null

    var total = Offset.Zero
    try {
        // A touch that begins off every card pans from the first event; one that begins on a card
        // is a drag candidate.
        var multiTouchPanning = hitboxAsset == null
        var committed = false
        do {
            val event = awaitPointerEvent()
            // If another handler consumed a change, the gesture ends without committing a move.
            if (event.changes.any { it.isConsumed }) break
            val activePointers = event.changes.count { it.pressed }
            val activeMultiTouch = activePointers > 1
            // A second finger cancels any asset drag and restarts accumulation, so the pan does
            // not inherit the drag's offset.
            if (activeMultiTouch && !multiTouchPanning) {
                draggingAsset.value = null
                dragOffsetDelta.value = Offset.Zero
                total = Offset.Zero
                multiTouchPanning = true
            }
            val panChange = event.calculatePan()
            val zoomChange = event.calculateZoom()
            total += panChange
            // Touch slop filters out taps, while two fingers start the gesture at once.
            if (!dragged && (total.getDistance() > viewConfiguration.touchSlop || activeMultiTouch)) {
                if (!multiTouchPanning) draggingAsset.value = hitboxAsset
                dragged = true
            }
            if (dragged) {
                if (multiTouchPanning) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val nextZoom = (zoom.floatValue * zoomChange).coerceIn(0.15f, 6f)
                    if (centroid != Offset.Unspecified) {
                        val currentPan = pan.value
                        // Keeps the world point under the centroid fixed while scaling: centroid
                        // (100,100), pan (0,0) and zoom 1 to 2 give pan (-100,-100) plus
                        // panChange.
                        pan.value =
                            centroid - (centroid - currentPan) *
                                (nextZoom / zoom.floatValue) + panChange
                        // Only mostly vertical pan steps are reported, and only their y component.
                        if (abs(panChange.y) > abs(panChange.x)) reportPan.value.invoke(panChange.y)
                    }
                    zoom.floatValue = nextZoom
                } else {
                    // total is the cumulative screen offset since the down event.
                    dragOffsetDelta.value = total
                }
                // Only pressed pointers that actually moved are consumed.
                event.changes
                    .filter { it.pressed && it.position != it.previousPosition  }
                    .forEach { it.consume() }
            }
            // Lifting every finger counts as a release, and only this path allows a commit.
            if (event.changes.none { it.pressed }) {
                committed = true
                break
            }
        } while (true)
        // Dividing the screen delta by zoom gives diagram units: 60 px at zoom 2 moves the asset
        // 30 units, clamped to ±10,000.
        if (committed && !multiTouchPanning && hitboxAsset != null && draggingAsset.value != null) {
            commitMove.value.invoke(
                hitboxAsset,
                (hitboxAsset.diagramX + dragOffsetDelta.value.x / zoom.floatValue).coerceIn(-10_000.0, 10_000.0),
                (hitboxAsset.diagramY + dragOffsetDelta.value.y / zoom.floatValue).coerceIn(-10_000.0, 10_000.0)
            )
        }
    } finally {
        draggingAsset.value = null
        dragOffsetDelta.value = Offset.Zero
    }
}
