/*
 * Shows the network topology either as a zoomable, pannable canvas schematic or as a connections
 * table, and opens dialogs for node actions, tracing, linking and core termination. Closure assets
 * are hidden, and the links that pass through them are stitched into single edges before they are
 * counted, drawn or listed. The shared `zoom` and `pan` state feeds `worldToScreen`, which both
 * drawing and hit testing use. A drag on a node is shown as a temporary offset and is only passed
 * to `onMoveAssetOnDiagram` when the finger lifts. Taps, long presses and dialog buttons set
 * `traceNodeId`, `nodeAction`, `showLinkDialog` or `coreCable`, and those decide which dialog is
 * composed after the main column.
 */
package com.example.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import com.example.model.AssetType
import com.example.model.ConnectionType
import com.example.model.ConnectionValidationResult
import com.example.model.CoreTerminationEdit
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.ui.theme.electricBlueBright
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.LocalFiberDark
import com.example.ui.theme.midnightBlack
import com.example.ui.theme.midnightBorderSubtle
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.sunsetOrange
import com.example.ui.theme.sunsetOrangeContainer
import com.example.viewmodel.FiberOpsUiState

@Composable
fun ConnectionDiagramScreen(
    uiState: FiberOpsUiState,
    onMoveAssetOnDiagram: (NetworkAsset, Double, Double) -> Unit,
    onValidateConnection: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int) -> ConnectionValidationResult,
    onCreateConnection: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int, ConnectionType, Double?) -> ConnectionValidationResult,
    onDeleteConnection: (PortConnection) -> Unit,
    onUndo: () -> Unit,
    fitOnOpen: Boolean = false,
    onDeleteNode: ((NetworkAsset) -> Unit)? = null,
    onEditNode: ((NetworkAsset) -> Unit)? = null,
    onReportPan: (Float) -> Unit = {},
    onAssetAction: ((NetworkAsset) -> Unit)? = null,
    onEditCore: (suspend (CoreTerminationEdit) -> Result<Unit>)? = null
) {
    // A diagram point maps to `screen = world * zoom + pan`; these starting values hold until a
    // fit or a gesture changes them.
    var zoom by remember { mutableFloatStateOf(0.85f) }
    var pan by remember { mutableStateOf(Offset(20f, 30f)) }
    // A non-null value shows the node dialog; `editDirectly` makes that dialog open in "edit" mode
    // instead of "actions".
    var nodeAction by remember { mutableStateOf<NetworkAsset?>(null) }
    var editDirectly by remember { mutableStateOf(false) }
    // Id of the tapped node; the trace window only appears while this id resolves in `assetById`.
    var traceNodeId by remember { mutableStateOf<String?>(null) }
    // The link dialog opens with `fromAsset` preselected and `toAsset` left empty.
    var showLinkDialog by remember { mutableStateOf(false) }
    var fromAsset by remember { mutableStateOf<NetworkAsset?>(null) }
    var toAsset by remember { mutableStateOf<NetworkAsset?>(null) }
    var useTable by remember { mutableStateOf(false) }
    // Only the table's core callback sets this, and that callback exists only when `onEditCore` is
    // non-null.
    var coreCable by remember { mutableStateOf<FiberCable?>(null) }
    val suspectedFaults = uiState.suspectedFaults
    // Union of every suspected fault's highlighted ids; it is recomputed only when the fault list
    // instance changes.
    val highlightedAssetIds = remember(suspectedFaults) { suspectedFaults.flatMap { it.highlightedAssetIds }.toSet() }
    val rawAssets = uiState.assets
    // Closures are removed here, so they are never drawn, hit-tested or included in a fit.
    val visibleAssets = remember(rawAssets) { rawAssets.filter { it.parsedType != AssetType.TJ_CLOSURE } }
    val rawConnections = uiState.connections
    // TJ closures are passive waypoints: they are not drawn on the schematic and
    // the path is walked straight *through* them. A link that enters a pass-through
    // closure (exactly one inbound and one outbound link) is followed to the first
    // non-closure asset and stitched into a single closure-free edge. Links that
    // reach a junction closure, or loop back into one already visited, are dropped.
    val connections = remember(rawAssets, rawConnections) {
        val closureIds = rawAssets.filter { it.parsedType == AssetType.TJ_CLOSURE }.map { it.id }.toSet()
        // Links indexed by the asset they leave; with the next line this gives each closure's
        // outbound and inbound links.
        val startsAt = rawConnections.groupBy { it.fromAssetId }
        val endsAt = rawConnections.groupBy { it.toAssetId }
        // Only links that start outside a closure begin a walk, so a link leaving a closure
        // appears only as the tail of a stitched edge. Example: with A→C1 and C1→B, where C1 is a
        // closure with one link in and one out, the walk moves from A→C1 to C1→B and yields a copy
        // of A→C1 that ends at B; C1→B on its own is filtered out.
        rawConnections.filter { it.fromAssetId !in closureIds }.mapNotNull { start ->
            val seen = mutableSetOf<String>()
            var current = start
            while (current.toAssetId in closureIds) {
                val closureId = current.toAssetId
                // `seen` stops the walk when a chain of closures leads back to one it has already
                // passed.
                if (!seen.add(closureId)) return@mapNotNull null
                val outbound = startsAt[closureId] ?: emptyList()
                val inbound = endsAt[closureId]
                if (inbound?.size == 1 && outbound.size == 1) current = outbound.single() else {
                    // Multi-path junction closure — drop this link from the schematic.
                    return@mapNotNull null
                }
            }
            // The copy keeps the first link's origin and other fields and takes only its end asset
            // and port from the last segment.
            if (current != start) {
                start.copy(id = "via-closure:${start.id}", toAssetId = current.toAssetId, toPort = current.toPort)
            } else start
        }
    }
    // Holds visible assets only, so a link whose endpoint is a closure or is missing is skipped
    // when drawn.
    val assetById = remember(visibleAssets) { visibleAssets.associateBy { it.id } }
    val cableById = remember(uiState.cables) { uiState.cables.associateBy { it.id } }
    // Filled by the canvas's `onSizeChanged`; it stays zero until the first layout, which blocks
    // fitting.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var fitted by remember { mutableStateOf(false) }

    // Maps diagram coordinates to screen coordinates for the current zoom and pan.
    fun worldToScreen(x: Double, y: Double): Offset =
        Offset(x.toFloat() * zoom + pan.x, y.toFloat() * zoom + pan.y)

    // Scales and moves the view so that every visible node fits the viewport.
    fun fitDiagram() {
        // `minOf` throws on an empty list, so every caller checks `visibleAssets.isNotEmpty()`
        // first.
        val minX = visibleAssets.minOf { it.diagramX }.toFloat()
        val minY = visibleAssets.minOf { it.diagramY }.toFloat()
        // 136 × 62 is a node's box size in diagram units; the canvas draws boxes at `zoom * 136`
        // by `zoom * 62`.
        val maxX = visibleAssets.maxOf { it.diagramX }.toFloat() + 136f
        val maxY = visibleAssets.maxOf { it.diagramY }.toFloat() + 62f
        // The spans are at least 136 and 62, so there is never a division by zero. Example: x from
        // 0 to 464 with a 600 px wide viewport gives 600 / 600 = 1.0. The zoom stays in the
        // gesture's 0.3–2.5 range, so a later pan does not rescale the view.
        zoom = minOf(viewport.width / (maxX - minX), viewport.height / (maxY - minY)).coerceIn(0.3f, 2.5f)
        // Puts the top-left corner of the bounding box at the screen origin.
        pan = Offset(-minX * zoom, -minY * zoom)
    }

    // Runs again when the viewport size, asset emptiness or `fitOnOpen` changes, but `fitted`
    // limits the automatic fit to a single time.
    LaunchedEffect(viewport, visibleAssets.isEmpty(), fitOnOpen) {
        if (fitOnOpen && !fitted && viewport != IntSize.Zero && visibleAssets.isNotEmpty()) {
            fitDiagram()
            fitted = true
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(midnightBlack),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {

        // Toolbar
        Surface(
            color = midnightSurface
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both counts are after closure filtering, so stitched edges count once.
                Text(
                    text = "${visibleAssets.size} nodes · ${connections.size} links",
                    color = inkSecondary,
                    modifier = Modifier.weight(1f)
                )
                // Uses the same guard as the automatic fit, because `fitDiagram` needs a measured
                // viewport and at least one node.
                TextButton(onClick = { if (viewport != IntSize.Zero && visibleAssets.isNotEmpty()) fitDiagram() }) {
                    Text("Fit")
                }
                // Undo is offered only to roles that may edit the topology.
                if (uiState.currentUserRole.canEditTopology()) {
                    TextButton(onClick = onUndo) { Text("Undo") }
                }
                // Switches the content area between the diagram and the connections table
                TextButton(onClick = { useTable = !useTable }) { Text(if (useTable) "Diagram" else "Table") }
            }
        }
        HorizontalDivider(color = midnightBorderSubtle)
        // Canvas or Table
        if (useTable) {
            // The table gets the stitched links, and it gets a core-edit callback only when
            // `onEditCore` is supplied.
            ConnectionsTableView(
                connections,
                assetById,
                cableById,
                uiState.currentUserRole.canEditTopology(),
                // A stitched edge carries "via-closure:<id>"; the stored link behind it is deleted.
                { c -> onDeleteConnection(rawConnections.first { it.id == c.id.removePrefix("via-closure:") }) },
                Modifier.weight(1f),
                onEditCore?.let { { cable: FiberCable -> coreCable = cable } }
            )
        } else {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // While a drag is running, only the drawing is moved by `dragOffsetDelta`; the stored
            // position changes only on commit.
            var draggingAsset by remember { mutableStateOf<NetworkAsset?>(null) }
            var dragOffsetDelta by remember { mutableStateOf(Offset.Zero) }
            // The gesture block below is keyed on `Unit` and starts only once, so these
            // updated-state holders give it the current assets, role and callback. `zoom` and
            // `pan` are read directly from state.
            val currentAssets by rememberUpdatedState(visibleAssets)
            val canMove by rememberUpdatedState(uiState.currentUserRole.canEditTopology())
            val commitMove by rememberUpdatedState(onMoveAssetOnDiagram)
            val midnightSurface = com.example.ui.theme.midnightSurface
            val electricBlueBright = com.example.ui.theme.electricBlueBright
            val sunsetOrange = com.example.ui.theme.sunsetOrange
            val sunsetOrangeContainer = com.example.ui.theme.sunsetOrangeContainer
            val midnightBorderSubtle = com.example.ui.theme.midnightBorderSubtle
            // Android `Paint` takes ARGB ints, not Compose colours.
            val inkPrimaryArgb = inkPrimary.toArgb()
            val inkSecondaryArgb = inkSecondary.toArgb()
            // In light theme links are drawn at 0.8 alpha.
            val isDark = LocalFiberDark.current
            val reportPan by rememberUpdatedState(onReportPan)
            Canvas(
                modifier = Modifier.fillMaxSize()
                    .onSizeChanged { viewport = it }
                    .testTag("schematic_diagram_canvas")
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // `requireUnconsumed = false` lets this handler see the press even if
                            // the tap detector below has already consumed it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Editors can drag a node; elsewhere the gesture pans / zooms the view
                            val hitAsset = if (canMove) {
                                // `lastOrNull` picks the node drawn last, which is the one on top
                                // where boxes overlap.
                                currentAssets.lastOrNull { asset ->
                                    val topLeft = worldToScreen(asset.diagramX, asset.diagramY)
                                    down.position.x in topLeft.x..topLeft.x + zoom * 136f &&
                                        down.position.y in topLeft.y..topLeft.y + zoom * 62f
                                }
                            } else null
                            if (hitAsset != null) {
                                draggingAsset = hitAsset
                                dragOffsetDelta = Offset.Zero
                                // `drag` returns false when the gesture is cancelled, and then no
                                // move is committed.
                                val completed = drag(down.id) { change ->
                                    dragOffsetDelta += change.positionChange()
                                    change.consume()
                                }
                                // The screen delta is divided by zoom to get a diagram delta; a
                                // drag of 85 px at zoom 0.85 moves the node 100 units.
                                if (completed && dragOffsetDelta != Offset.Zero) {
                                    commitMove(
                                        hitAsset,
                                        hitAsset.diagramX + dragOffsetDelta.x / zoom,
                                        hitAsset.diagramY + dragOffsetDelta.y / zoom
                                    )
                                }
                                // Clearing this draws the node from its stored coordinates again
                                // until the caller's update arrives.
                                draggingAsset = null
                                dragOffsetDelta = Offset.Zero
                                // Ends the gesture here so that a node drag never pans the view as
                                // well.
                                return@awaitEachGesture
                            }
                            // Pinch / pan if we didn't hit a node
                            do {
                                val event = awaitPointerEvent()
                                // If any change was already consumed by another handler, this pan
                                // or zoom gesture stops.
                                val canceled = event.changes.any { it.isConsumed }
                                if (!canceled) {
                                    val zoomChange = event.calculateZoom()
                                    val panChange = event.calculatePan()
                                    if (zoomChange != 1f || panChange != Offset.Zero) {
                                        // Zoom is clamped to 0.3–2.5 and pan is not adjusted, so
                                        // pinching scales around the screen origin and not around
                                        // the fingers.
                                        val newZoom = (zoom * zoomChange).coerceIn(0.3f, 2.5f)
                                        pan += panChange
                                        zoom = newZoom
                                        // onReportPan receives the vertical pan delta.
                                        if (abs(panChange.y) > abs(panChange.x)) reportPan(panChange.y)
                                        // Consumes the changes so other handlers treat the
                                        // movement as handled.
                                        event.changes.forEach { it.consume() }
                                    }
                                }
                            } while (!canceled && event.changes.any { it.pressed })
                        }
                    }
                    .pointerInput(visibleAssets, zoom, pan, uiState.currentUserRole, fitted) {
                        // Taps and long presses do nothing until the first automatic fit has
                        // happened.
                        if (fitOnOpen && !fitted) return@pointerInput
                        // Topmost node under the given screen position, if any
                        fun nodeAt(position: Offset): NetworkAsset? = visibleAssets.lastOrNull { asset ->
                            val topLeft = worldToScreen(asset.diagramX, asset.diagramY)
                            val width = zoom * 136f
                            val height = zoom * 62f
                            position.x in topLeft.x..topLeft.x + width && position.y in topLeft.y..topLeft.y + height
                        }
                        // Long press is turned off unless both node callbacks are given and the
                        // role may edit.
                        detectTapGestures(
                            onLongPress = if (onDeleteNode != null && onEditNode != null &&
                                uiState.currentUserRole.canEditTopology()
                            ) {
                                { position: Offset ->
                                    editDirectly = false
                                    // A long press on empty space sets this to null, so no dialog
                                    // opens.
                                    nodeAction = nodeAt(position)
                                }
                            } else null,
                            onTap = { position -> nodeAt(position)?.let { traceNodeId = it.id } }
                        )
                    }
            ) {
                // With `fitOnOpen` set, the canvas stays blank until the first fit.
                if (fitOnOpen && !fitted) return@Canvas
                // Node size in screen pixels; the hit tests above use the same 136 × 62 box.
                val nodeWidth = zoom * 136f
                val nodeHeight = zoom * 62f
                // Adding this to a node's top-left corner gives the box centre, where links
                // attach.
                val center = Offset(nodeWidth / 2f, nodeHeight / 2f)
                fun topLeftOf(asset: NetworkAsset): Offset {
                    val topLeft = worldToScreen(asset.diagramX, asset.diagramY)
                    // Only the node being dragged is shifted, and only by the delta collected so
                    // far.
                    return if (draggingAsset?.id == asset.id) topLeft + dragOffsetDelta else topLeft
                }
                // Links are drawn before the boxes, so the boxes cover the line ends.
                connections.forEach { connection ->
                    val from = assetById[connection.fromAssetId] ?: return@forEach
                    val to = assetById[connection.toAssetId] ?: return@forEach
                    // A link is highlighted only when both of its endpoints are in the fault set.
                    val highlighted = from.id in highlightedAssetIds && to.id in highlightedAssetIds
                    drawLine(
                        color = if (highlighted) sunsetOrange else electricBlueBright,
                        start = topLeftOf(from) + center,
                        end = topLeftOf(to) + center,
                        strokeWidth = 2f * zoom,
                        alpha = if (isDark) 1f else 0.8f
                    )
                }
                // Built on every draw so that text size follows the current zoom.
                val titlePaint = Paint().apply {
                    isAntiAlias = true
                    color = inkPrimaryArgb
                    textSize = 13f * zoom
                }
                val subtitlePaint = Paint().apply {
                    isAntiAlias = true
                    color = inkSecondaryArgb
                    textSize = 10f * zoom
                }
                visibleAssets.forEach { asset ->
                    val topLeft = topLeftOf(asset)
                    val highlighted = asset.id in highlightedAssetIds
                    drawRoundRect(
                        color = if (highlighted) sunsetOrangeContainer else midnightSurface,
                        topLeft = topLeft,
                        size = Size(nodeWidth, nodeHeight),
                        cornerRadius = CornerRadius(8f * zoom)
                    )
                    drawRoundRect(
                        color = if (highlighted) sunsetOrange else midnightBorderSubtle,
                        topLeft = topLeft,
                        size = Size(nodeWidth, nodeHeight),
                        cornerRadius = CornerRadius(8f * zoom),
                        style = Stroke(width = 1.5f * zoom)
                    )
                    // Text goes through the native canvas; the two baselines sit 24 and 44 zoomed
                    // units below the box top.
                    drawContext.canvas.nativeCanvas.drawText(
                        asset.name, topLeft.x + 10f * zoom, topLeft.y + 24f * zoom, titlePaint
                    )
                    drawContext.canvas.nativeCanvas.drawText(
                        asset.parsedType.displayName, topLeft.x + 10f * zoom, topLeft.y + 44f * zoom, subtitlePaint
                    )
                }
            }
        }
        } // end canvas-vs-table
    }

    // Node action dialog
    nodeAction?.let { asset ->
        MonitorRecordDialog(
            MonitorRecord.Device(asset),
            { nodeAction = null },
            { onEditNode?.invoke(it) },
            null,
            {
                // Moves from the node dialog to the trace window for the record it passes back.
                nodeAction = null
                traceNodeId = it.id
            },
            {
                // Runs the delete callback, if given, and then closes the dialog.
                onDeleteNode?.invoke(asset)
                nodeAction = null
            },
            if (editDirectly) "edit" else "actions"
        )
    }

    // Node trace window
    traceNodeId?.let { assetById[it] }?.let { traceAsset ->
        val onEdit = (if (onEditNode != null && uiState.currentUserRole.canEditTopology()) onEditNode else null)?.let {
            {
                // Editing from the trace window closes the trace and reopens the node dialog
                // straight in "edit" mode.
                traceNodeId = null
                editDirectly = true
                nodeAction = traceAsset
            }
        }
        // An asset action is offered only for these types and only when `onAssetAction` is
        // supplied.
        val actionTypes = listOf(
            AssetType.MIKROTIK_ROUTER,
            AssetType.MANAGED_SWITCH,
            AssetType.OLT,
            AssetType.SPLITTER,
            AssetType.TJ_CLOSURE
        )
        val assetAction = if (onAssetAction != null && actionTypes.contains(traceAsset.parsedType)) onAssetAction else null
        val onAction = assetAction?.let { action ->
            {
                action(traceAsset)
                traceNodeId = null
            }
        }
        // Editors get a link action that closes the trace and opens the link dialog with this node
        // as the source.
        val onLink = if (uiState.currentUserRole.canEditTopology()) {
            {
                traceNodeId = null
                fromAsset = traceAsset
                toAsset = null
                showLinkDialog = true
            }
        } else null
        // The link action is passed as `onOpenMap` and the asset action as `onOpenDocumentation`.
        NodeTraceWindow(
            uiState,
            traceAsset,
            { traceNodeId = null },
            onOpenMap = onLink,
            onEditAsset = onEdit,
            onOpenDocumentation = onAction
        )
    }

    // Core termination dialog for the cable picked in the connections table
    if (onEditCore != null) coreCable?.let { cable ->
        CoreTerminationDialog(cable, uiState.assets, uiState.connections, onEditCore, { coreCable = null })
    }

    // Dual-list connection dialog
    if (showLinkDialog) {
        // The dialog gets visible assets but the raw, unstitched connections and cables.
        DualListConnectionDialog(
            visibleAssets,
            uiState.cables,
            uiState.connections,
            fromAsset,
            toAsset,
            onValidateConnection,
            { showLinkDialog = false },
            { from, fromPort, to, toPort, cable, fiberCoreNumber, connType, length ->
                val result = onCreateConnection(from, fromPort, to, toPort, cable, fiberCoreNumber, connType, length)
                // An invalid result leaves the dialog open, and the result is returned so the
                // dialog can show it.
                if (result.isValid) {
                    showLinkDialog = false
                }
                result
            }
        )
    }
}
