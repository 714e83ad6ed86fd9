/*
 * Maps diagram world coordinates to screen pixels through a scale and an offset held in Compose
 * state. fitDiagram derives both values from the assets' bounds and the measured view size, and
 * worldToScreen reads them back to place a point. Screen position is world position times scale,
 * plus offset.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.example.model.NetworkAsset
import kotlin.math.min

internal fun MutableFloatState.readScale(): Float = floatValue

internal fun MutableFloatState.writeScale(value: Float) {
    floatValue = value
}

internal fun MutableState<Offset>.readOffset(): Offset = value

internal fun MutableState<Offset>.writeOffset(value: Offset) {
    this.value = value
}

private fun MutableState<NetworkAsset?>.readSelectedAsset(): NetworkAsset? = value

private fun MutableState<Boolean>.readBooleanState(): Boolean = value

private fun MutableState<Boolean>.writeBooleanState(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readTitle(): String = value

private fun MutableState<Boolean>.readFlagState(): Boolean = value

private fun MutableState<Boolean>.writeFlagState(value: Boolean) {
    this.value = value
}

private fun MutableState<NetworkAsset?>.readFocusedAsset(): NetworkAsset? = value

private fun MutableState<NetworkAsset?>.readDraggedAsset(): NetworkAsset? = value

private fun MutableState<Boolean>.readToggleState(): Boolean = value

private fun MutableState<Boolean>.writeToggleState(value: Boolean) {
    this.value = value
}

private fun MutableState<IntSize>.readSize(): IntSize = value

private fun MutableState<IntSize>.writeSize(value: IntSize) {
    this.value = value
}

private fun MutableState<Boolean>.readVisibleState(): Boolean = value

private fun MutableState<Boolean>.writeVisibleState(value: Boolean) {
    this.value = value
}

// Scales and centres the diagram so every asset fits the view with a 16 px margin on each side;
// falls back to a default view when there are no assets or the view has not been measured yet.
internal fun fitDiagram(
    assets: List<NetworkAsset>,
    viewSize: MutableState<IntSize>,
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    if (viewSize.readSize() == IntSize.Zero || assets.isEmpty()) {
        scale.writeScale(0.85f)
        offset.writeOffset(Offset(20f, 30f))
        return
    }
    val minX = assets.minOf { it.diagramX }
    val minY = assets.minOf { it.diagramY }
    // The right and bottom bounds reach past the largest asset coordinates by fixed amounts (136
    // and 62), so worldWidth and worldHeight are never zero.
    val maxX = assets.maxOf { it.diagramX } + 136.0
    val maxY = assets.maxOf { it.diagramY } + 62.0
    val worldWidth = maxX - minX
    val worldHeight = maxY - minY
    // Taking the smaller ratio makes the tighter axis decide the scale. For a 1032x532 view and a
    // 1000x1000 world, the ratios are 1.0 and 0.5, so the scale is 0.5.
    val scaledFit = min(
        (viewSize.readSize().width - 32.0) / worldWidth,
        (viewSize.readSize().height - 32.0) / worldHeight
    )
    // Clamping can leave content overflowing the view or underfilling it. A view narrower than 32
    // px yields a negative ratio, which becomes 0.15.
    scale.writeScale(scaledFit.toFloat().coerceIn(0.15f, 2f))
    // Reading the scale back uses the clamped value, so the centre of the world bounds lands on
    // the view centre.
    offset.writeOffset(
        Offset(
            x = viewSize.readSize().width / 2f - ((minX + maxX) / 2.0 * scale.readScale()).toFloat(),
            y = viewSize.readSize().height / 2f - ((minY + maxY) / 2.0 * scale.readScale()).toFloat()
        )
    )
}

/**
 * With scale 0.5 and offset (20, 30), world point (100, 40) maps to (70, 50).
 */
internal fun worldToScreen(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    x: Double,
    y: Double
): Offset = Offset(
    x = x.toFloat() * scale.readScale() + offset.readOffset().x,
    y = y.toFloat() * scale.readScale() + offset.readOffset().y
)
