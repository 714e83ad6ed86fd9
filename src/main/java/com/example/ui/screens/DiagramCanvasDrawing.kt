/*
 * Draws the connection diagram onto a Compose DrawScope: a grid shifted by the pan offset, then
 * curved links between assets, then the asset boxes with their fitted name and type labels. World
 * coordinates become screen pixels through worldToScreen, using the shared zoom and pan states.
 * The asset held in selectedAsset is moved by the live drag offset, both as a box and at every
 * link end that touches it. The small handlers below each clear one piece of overlay state and
 * then set the state or callback that opens the next view.
 */
package com.example.ui.screens

import android.graphics.Paint
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.Tia598FiberColors
import com.example.ui.components.assetAccentColor

// This file holds one section of the connection diagram screen: the canvas drawing of
// grid, links and asset boxes, plus small handlers that update the screen's state.
// Members used here but declared in other parts of the class:
//   fun worldToScreen(zoom: MutableFloatState, pan: MutableState<Offset>, x: Double, y: Double): Offset
//   fun fitDiagramLabel(value: String, paint: Paint, width: Float): String

private const val nodeWorldWidth = 136.0

/**
 * Box size in world units, scaled by zoom when drawn: at zoom 1.5 a box is 204 by 93 pixels.
 */
private const val nodeWorldHeight = 62.0

/**
 * Thin accessors for the selection and drag states; the drawing code reads them once per link end
 * and once per box.
 */
internal fun readSelectedAsset(state: MutableState<NetworkAsset?>): NetworkAsset? = state.value

internal fun readDragOffset(state: MutableState<Offset>): Offset = state.value

internal fun writeDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun DrawScope.drawDiagramCanvas(
    assets: List<NetworkAsset>,
    connections: List<PortConnection>,
    assetsById: Map<String, NetworkAsset>,
    selectedAsset: MutableState<NetworkAsset?>,
    highlightedAssetIds: Set<String>,
    zoomLevel: MutableFloatState,
    panOffset: MutableState<Offset>,
    isDarkTheme: Boolean,
    dragOffset: MutableState<Offset>,
    labelColor: Int,
    subLabelColor: Int,
    requireFilter: Boolean,
    filterApplied: MutableState<Boolean>,
    gridColor: androidx.compose.ui.graphics.Color,
    fillColor: androidx.compose.ui.graphics.Color,
    highlightedFillColor: androidx.compose.ui.graphics.Color,
    highlightedLinkColor: androidx.compose.ui.graphics.Color,
    defaultLinkColor: androidx.compose.ui.graphics.Color,
) {
    // Nothing is drawn while the gate is set and the filter state is off.
    if (requireFilter && !filterApplied.value) {
        return
    }

    // Zoom is clamped only for the grid, so spacing stays between 28.8 and 96 pixels; at zoom 3 it
    // is still 96.
    val spacing = 48f * zoomLevel.floatValue.coerceIn(0.6f, 2.0f)
    // Starting at pan modulo spacing makes the grid follow the pan; Kotlin keeps the dividend's
    // sign, so pan -100 with spacing 48 starts at -4, just off-screen, and the next line lands at
    // 44.
    var x = panOffset.value.x % spacing
    while (x < size.width) {
        drawLine(
            color = gridColor,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1f,
        )
        x += spacing
    }
    var y = panOffset.value.y % spacing
    while (y < size.height) {
        drawLine(
            color = gridColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
        y += spacing
    }

    // Text size scales with zoom without a clamp, and both paints are rebuilt on every draw.
    val labelPaint = Paint().apply {
        color = labelColor
        textSize = 22f * zoomLevel.floatValue
        isAntiAlias = true
        isFakeBoldText = true
    }
    val subLabelPaint = Paint().apply {
        color = subLabelColor
        textSize = 16f * zoomLevel.floatValue
        isAntiAlias = true
    }

    val nodeWidthPx = nodeWorldWidth.toFloat() * zoomLevel.floatValue
    val nodeHeightPx = nodeWorldHeight.toFloat() * zoomLevel.floatValue

    // A connection is skipped when either end's id is missing from assetsById.
    connections.forEach { connection ->
        val from = assetsById[connection.fromAssetId] ?: return@forEach
        val to = assetsById[connection.toAssetId] ?: return@forEach
        // Only the selected asset gets the drag offset, the same rule the box loop uses, so link
        // ends stay attached to a box while it is dragged.
        val fromDragAdjust = if (readSelectedAsset(selectedAsset)?.id == from.id) readDragOffset(dragOffset) else Offset.Zero
        val toDragAdjust = if (readSelectedAsset(selectedAsset)?.id == to.id) readDragOffset(dragOffset) else Offset.Zero
        val fromNode = worldToScreen(zoomLevel, panOffset, from.diagramX, from.diagramY) + fromDragAdjust
        val toNode = worldToScreen(zoomLevel, panOffset, to.diagramX, to.diagramY) + toDragAdjust
        // Links leave the middle of the source box's right edge and enter the middle of the
        // target's left edge; at zoom 1, a box at (100, 50) gives a start point of (236, 81).
        val fromPoint = fromNode + Offset(nodeWidthPx, nodeHeightPx * 0.5f)
        val toPoint = toNode + Offset(0f, nodeHeightPx * 0.5f)
        // Both control points share the midpoint x, so the curve leaves and arrives horizontally.
        val controlX = (fromPoint.x + toPoint.x) * 0.5f

        // A link counts as highlighted only when both ends are highlighted, and that colour wins
        // over the fiber colour; a core number of zero or less falls back to the default colour.
        val isLinkHighlighted = highlightedAssetIds.contains(from.id) && highlightedAssetIds.contains(to.id)
        val linkColor = if (isLinkHighlighted) {
            highlightedLinkColor
        } else if (connection.fiberCoreNumber > 0) {
            Color(
                Tia598FiberColors.colorHexForCore(
                    connection.fiberCoreNumber.toInt(),
                    connection.fiberColor
                )
            )
        } else {
            defaultLinkColor
        }

        val path = Path().apply {
            moveTo(fromPoint.x, fromPoint.y)
            cubicTo(controlX, fromPoint.y, controlX, toPoint.y, toPoint.x, toPoint.y)
        }
        // Highlighted links are thicker and dashed, 10 pixels drawn and 8 skipped.
        drawPath(
            path = path,
            color = linkColor,
            style = Stroke(
                width = if (isLinkHighlighted) 4.5f else 3f,
                pathEffect = if (isLinkHighlighted) PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f) else null,
            ),
        )
    }

    // Boxes are painted after all links, so they cover the link ends.
    assets.forEach { asset ->
        val dragAdjust = if (readSelectedAsset(selectedAsset)?.id == asset.id) readDragOffset(dragOffset) else Offset.Zero
        val nodePosition = worldToScreen(zoomLevel, panOffset, asset.diagramX, asset.diagramY) + dragAdjust
        val isHighlighted = highlightedAssetIds.contains(asset.id)

        val baseBorderColor = if (isHighlighted) {
            highlightedLinkColor
        } else {
            assetAccentColor(asset.parsedType, isDarkTheme)
        }
        // Radius 6 times zoom is kept between 3 and 8; at zoom 0.4 it becomes 2.4, which is raised
        // to 3.
        val cornerRadius = (6f * zoomLevel.floatValue).coerceIn(3f, 8f)
        drawRoundRect(
            color = if (isHighlighted) highlightedFillColor else fillColor,
            topLeft = nodePosition,
            size = Size(nodeWidthPx, nodeHeightPx),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
        )
        // The border is stroked over the same rectangle after the fill, so it stays visible on
        // top.
        drawRoundRect(
            color = baseBorderColor,
            topLeft = nodePosition,
            size = Size(nodeWidthPx, nodeHeightPx),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(width = if (isHighlighted) 3.5f else 2f),
        )

        // The label gets the box width minus 10 times zoom of padding on each side; its baseline
        // sits 25 times zoom below the top.
        val nameText = fitDiagramLabel(
            asset.name,
            labelPaint,
            nodeWidthPx - (20f * zoomLevel.floatValue),
        )
        drawContext.canvas.nativeCanvas.drawText(
            nameText,
            nodePosition.x + (10f * zoomLevel.floatValue),
            nodePosition.y + (25f * zoomLevel.floatValue),
            labelPaint,
        )

        val typeText = fitDiagramLabel(
            asset.parsedType.displayName,
            subLabelPaint,
            nodeWidthPx - (20f * zoomLevel.floatValue),
        )
        // The type line uses the same padding, with its baseline 46 times zoom below the top.
        drawContext.canvas.nativeCanvas.drawText(
            typeText,
            nodePosition.x + (10f * zoomLevel.floatValue),
            nodePosition.y + (46f * zoomLevel.floatValue),
            subLabelPaint,
        )
    }
}

private fun dismissAndSelectAsset(
    onAssetSelected: ((NetworkAsset) -> Unit)?,
    asset: NetworkAsset,
    detailAsset: MutableState<NetworkAsset?>,
) {
    // The detail asset is cleared before the callback runs, so the callback sees no detail asset.
    detailAsset.value = null
    onAssetSelected?.invoke(asset)
}

private fun showAssetDetail(
    asset: NetworkAsset,
    tooltipText: MutableState<String?>,
    showDetailPanel: MutableState<Boolean>,
    detailAsset: MutableState<NetworkAsset?>,
) {
    // Hides the tooltip, then opens the detail panel for this asset.
    tooltipText.value = null
    showDetailPanel.value = true
    detailAsset.value = asset
}

private fun openAssetFromTooltip(
    onOpen: (NetworkAsset) -> Unit,
    asset: NetworkAsset,
    tooltipText: MutableState<String?>,
) {
    // The tooltip is cleared before onOpen is called.
    tooltipText.value = null
    onOpen(asset)
}

private fun showAssetMenu(
    asset: NetworkAsset,
    tooltipText: MutableState<String?>,
    hoveredAsset: MutableState<NetworkAsset?>,
    contextAsset: MutableState<NetworkAsset?>,
    showMenu: MutableState<Boolean>,
) {
    // Hides the tooltip, marks the asset as hovered, clears the context asset and then shows the
    // menu.
    tooltipText.value = null
    hoveredAsset.value = asset
    contextAsset.value = null
    showMenu.value = true
}
