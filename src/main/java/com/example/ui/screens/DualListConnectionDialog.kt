/*
 * Shows a dialog for linking a port on one network asset to a port on another, optionally through
 * a core of a fiber cable. Each selection is held in remembered state objects that the content
 * composable reads and writes. When a selection changes, validate runs again, and its result feeds
 * both the dialog content and the save button, which calls onConnect.
 */
package com.example.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.example.model.ConnectionType
import com.example.model.ConnectionValidationResult
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection

@Composable
internal fun DualListConnectionDialog(assets: List<NetworkAsset>, cables: List<FiberCable>, connections: List<PortConnection>, sourceAsset: NetworkAsset?, targetAsset: NetworkAsset?, validate: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int) -> ConnectionValidationResult, onDismiss: () -> Unit, onConnect: (NetworkAsset, String, NetworkAsset, String, FiberCable?, Int, ConnectionType, Double?) -> ConnectionValidationResult) {

    // Without a preselected target, the target defaults to the second asset, so a list with only
    // one asset leaves the target null and the dialog reports a missing selection.
    val sourceAssetState = remember { mutableStateOf(sourceAsset ?: assets.firstOrNull()) }
    val targetAssetState = remember { mutableStateOf(targetAsset ?: assets.drop(1).firstOrNull()) }
    // These remember blocks have no keys, so the starting port comes only from the asset chosen at
    // first composition.
    val sourcePortState = remember { mutableStateOf(sourceAssetState.value?.availablePorts()?.firstOrNull() ?: "") }
    val targetPortState = remember { mutableStateOf(targetAssetState.value?.availablePorts()?.firstOrNull() ?: "") }

    val sourcePortFilterState = remember { mutableStateOf("") }
    val targetPortFilterState = remember { mutableStateOf("") }

    val cableState = remember { mutableStateOf<FiberCable?>(null) }
    val coreNumberState = remember { mutableStateOf("1") }
    val typeState = remember { mutableStateOf(ConnectionType.FIBER_CORE) }
    val lengthState = remember { mutableStateOf("") }

    // The core number only counts once a cable has been chosen
    val coreNumber = if (cableState.value != null) coreNumberState.value.toIntOrNull() ?: 0 else 0

    // Keying on connections reruns validation when the existing links change even if no selection
    // did; coreNumber is a key rather than its text, so with a cable chosen, typing "x" or "0"
    // both give 0 and reuse the same cached result.
    val computed = remember(sourceAssetState.value, sourcePortState.value, targetAssetState.value, targetPortState.value, cableState.value, coreNumber, connections) {
        val source = sourceAssetState.value
        val target = targetAssetState.value
        // validate runs only when both assets are set; otherwise a failing result with a fixed
        // message is used.
        if (source != null && target != null) validate(source, sourcePortState.value, target, targetPortState.value, cableState.value, coreNumber)
        else ConnectionValidationResult(false, "Select source and destination.")
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { androidx.compose.material3.Text(com.example.App.Strings.ADD_DUAL_CONNECTION) },
        text = {
            DualListConnectionDialogContent(assets, cables, connections, coreNumber, computed, sourceAssetState, sourcePortState, sourcePortFilterState, targetAssetState, targetPortState, targetPortFilterState, cableState, typeState, coreNumberState, lengthState)
        },
        confirmButton = {
            // Non-numeric length text is passed as null.
            dualListSaveButton(computed, onConnect, coreNumber, sourceAssetState, targetAssetState, sourcePortState, targetPortState, cableState, typeState, lengthState)
        },
        dismissButton = {
            dualListCancelButton(onDismiss)
        },
        shape = com.example.ui.components.boxShapeLarge,
        containerColor = com.example.ui.theme.midnightSurface
    )
}
