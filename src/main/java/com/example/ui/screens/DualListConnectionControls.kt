/*
 * Builds the controls at the bottom of the dual-list connection dialog and adds a helper that
 * shortens diagram labels to a pixel width. The chip row and the save button share the caller's
 * MutableState holders: chip clicks write the selected cable and connection type, and the save
 * path reads them with the assets, ports and length text when it is clicked. The save button stays
 * enabled only while validation passes and both assets are set. Small private helpers read State
 * values or write a new value into a given MutableState.
 */
package com.example.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.example.model.ConnectionType
import com.example.model.ConnectionValidationResult
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.ui.components.boxShapeMedium
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors
import com.example.ui.theme.electricBlue
import kotlin.ranges.coerceAtLeast
import kotlin.text.take
import kotlin.text.trimEnd
import kotlin.text.toDoubleOrNull

// This part of the connection diagram screen holds the dual-list dialog's row of cable chips,
// its save and cancel buttons, state accessors and setters, and a helper that
// shortens a diagram label to fit a width.
internal fun dualListConnectionRow(
    list: List<FiberCable>,
    selectedCable: MutableState<FiberCable?>,
    selectedType: MutableState<ConnectionType>,
    lazyRow: LazyListScope,
) {
    // The "no cable" chip comes first and counts as selected whenever no cable is chosen.
    lazyRow.item {
        val isSelected = selectedCable.value == null
        FilterChip(
            selected = isSelected,
            onClick = remember { {
                selectedCable.value = null
                // Clearing the cable also resets the connection type to PATCH, so a previously
                // chosen cable's type does not remain.
                selectedType.value = ConnectionType.PATCH
            } },
            label = { Text(text = "Без кабеля", style = MaterialTheme.typography.labelSmall) },
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(isSelected),
        )
    }
    // Each chip is keyed by its cable id, so ids must be unique within the list, because Compose
    // rejects duplicate lazy keys. Since contentType returns null, all chips share one content
    // type. CableChipItem returns a function that is then called with the item scope and the
    // index.
    lazyRow.items(
        count = list.size,
        key = { index -> list[index].id },
        contentType = { null },
        itemContent = { index -> CableChipItem(list, selectedCable, selectedType)(this, index) },
    )
}

@Composable
internal fun dualListSaveButton(
    validationResult: ConnectionValidationResult,
    onSave: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int, ConnectionType, Double?) -> ConnectionValidationResult,
    coreNumber: Int,
    sourceAsset: MutableState<NetworkAsset?>,
    destinationAsset: MutableState<NetworkAsset?>,
    sourcePort: MutableState<String>,
    destinationPort: MutableState<String>,
    selectedCable: MutableState<FiberCable?>,
    selectedType: MutableState<ConnectionType>,
    lengthText: MutableState<String>,
) {
    // The lambda is rebuilt only when onSave or coreNumber changes. The state holders are
    // captured once, and their values are read when the button is clicked.
    Button(
        onClick = remember(onSave, coreNumber) { { onSaveClicked(onSave, coreNumber, sourceAsset, destinationAsset, sourcePort, destinationPort, selectedCable, selectedType, lengthText) } },
        modifier = Modifier.testTag("save_connection_button"),
        enabled = validationResult.isValid &&
            sourceAsset.value != null &&
            destinationAsset.value != null,
        shape = boxShapeMedium,
        colors = ButtonDefaults.buttonColors(containerColor = electricBlue, contentColor = Color.White),
    ) {
        Text("Создать")
    }
}

/**
 * The current state values are read only at click time. Either `?: return` leaves without calling
 * onSave when that asset is null. The ConnectionValidationResult that onSave returns is discarded
 * here.
 */
private fun onSaveClicked(
    onSave: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int, ConnectionType, Double?) -> ConnectionValidationResult,
    coreNumber: Int,
    sourceAsset: MutableState<NetworkAsset?>,
    destinationAsset: MutableState<NetworkAsset?>,
    sourcePort: MutableState<String>,
    destinationPort: MutableState<String>,
    selectedCable: MutableState<FiberCable?>,
    selectedType: MutableState<ConnectionType>,
    lengthText: MutableState<String>,
) {
    // The length is parsed leniently: "12.5" becomes 12.5, while "" or "12,5" become null, so an
    // empty or comma-decimal length reaches onSave as null.
    onSave(
        sourceAsset.value ?: return,
        sourcePort.value,
        destinationAsset.value ?: return,
        destinationPort.value,
        selectedCable.value,
        coreNumber,
        selectedType.value,
        lengthText.value.toDoubleOrNull(),
    )
}

@Composable
internal fun dualListCancelButton(onDismiss: () -> Unit) {
    // Cancel only forwards to onDismiss. No dialog state is reset here.
    TextButton(
        onClick = onDismiss,
    ) {
        Text(text = "Отмена")
    }
}

/**
 * For example, say width is 100, the full label measures 140 and "…" measures 10. breakText then
 * counts how many leading characters fit in 90, and those characters are kept with trailing spaces
 * trimmed before "…" is appended. When the width is below the ellipsis width, the budget becomes 0
 * and the result is just "…", even if that still overflows.
 */
internal fun fitDiagramLabel(value: String, paint: Paint, width: Float): String {
    // Labels that already fit come back unchanged, with no ellipsis added.
    if (paint.measureText(value) <= width) return value
    val clippedCount = paint.breakText(value, true, (width - paint.measureText("…")).coerceAtLeast(0f), null)
    return value.take(clippedCount).trimEnd() + "…"
}

private fun setSelectedAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

/**
 * These readers return the State's current value at the moment of the call.
 */
private fun assetsOf(networkAssets: State<List<NetworkAsset>>): List<NetworkAsset> = networkAssets.value

private fun flagOf(testTopologyFlag: State<Boolean>): Boolean = testTopologyFlag.value

/**
 * Unwrapping the State returns whichever callback is stored now, so callers invoke the latest
 * lambda and not one captured earlier.
 */
private fun onAssetSelected(setSelectedAsset: State<(NetworkAsset, Double, Double) -> Unit>): (NetworkAsset, Double, Double) -> Unit = setSelectedAsset.value

private fun onZoomChanged(onZoomChanged: State<(Float) -> Unit>): (Float) -> Unit = onZoomChanged.value

/**
 * The zoom is written through floatValue on a MutableFloatState, which holds a primitive float.
 */
private fun setZoom(zoom: MutableFloatState, value: Float) {
    zoom.floatValue = value
}

private fun setSourceAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

private fun setFilterText(text: MutableState<String>, value: String) {
    text.value = value
}

private fun setTargetAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

private fun setHighlightedAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

private fun setTableFilter(text: MutableState<String>, value: String) {
    text.value = value
}

private fun setFirstAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

private fun setSecondAsset(asset: MutableState<NetworkAsset?>, value: NetworkAsset?) {
    asset.value = value
}

private fun setFirstNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun setSecondNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun setRouteNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun setPortNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun setSelectedCable(cable: MutableState<FiberCable?>, value: FiberCable?) {
    cable.value = value
}

private fun setSpliceNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun setSelectedType(type: MutableState<ConnectionType>, value: ConnectionType) {
    type.value = value
}

/**
 * The raw text is stored without checking. It is converted to a number only in onSaveClicked,
 * where text that does not parse becomes a null length.
 */
private fun setLengthText(text: MutableState<String>, value: String) {
    text.value = value
}
