/*
 * Builds a dialog for terminating one fiber core of a cable by adding a splice closure or
 * splitter, or by replacing the splice at an existing closure. The selected core drives everything
 * else: it picks any existing connection on that core, which sets the source and destination
 * assets, the operations offered and the defaults for name and coordinates. Most remembered state
 * is keyed on core or operation, so changing either resets the dependent fields. Confirm packs the
 * choices into a CoreTerminationEdit, runs the suspend save in a coroutine, and either closes the
 * dialog or shows the failure message.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.domain.GuidedInventory
import com.example.domain.usesPort
import com.example.model.AssetType
import com.example.model.CoreTerminationEdit
import com.example.model.FiberCable
import com.example.model.GeoPoint
import com.example.model.NetworkAsset
import com.example.model.PortConnection

import kotlinx.coroutines.launch

@Composable
fun CoreTerminationDialog(
    cable: FiberCable,
    assets: List<NetworkAsset>,
    connections: List<PortConnection>,
    save: suspend (CoreTerminationEdit) -> Result<Unit>,
    close: () -> Unit
) {
    // Keyed on cable.id, so opening the dialog for another cable starts again at core 1.
    var core by remember(cable.id) { mutableStateOf(1L) }
    // A non-null match means the core is already linked, so its endpoints are used instead of the
    // cable's own endpoints.
    val existing = connections.firstOrNull { it.cableId == cable.id && it.fiberCoreNumber == core }
    val source = assets.firstOrNull { it.id == (existing?.fromAssetId ?: cable.fromAssetId) }
    val toAsset = assets.firstOrNull { it.id == (existing?.toAssetId ?: cable.toAssetId) }
    // "Replace splice" is offered only when the core has a link whose destination parses as a TJ
    // closure.
    val operations = listOf("Add splice", "Add splitter") +
        if (existing != null && toAsset?.parsedType == AssetType.TJ_CLOSURE) listOf("Replace splice") else emptyList()
    // Keyed on core and existing, so switching cores falls back to the first option, "Add splice".
    var operation by remember(core, existing) { mutableStateOf(operations.first()) }
    // For a replacement the name is pre-filled with the current closure's name; the add operations
    // start blank.
    var name by remember(core, operation) {
        mutableStateOf(if (operation == "Replace splice") toAsset?.name.orEmpty() else "")
    }
    // A null locationKnown counts as known; only an explicit false drops the asset's position.
    val asset = toAsset?.takeIf { it.locationKnown != false }
    val assetPoint = asset?.let { GeoPoint(it.latitude, it.longitude) }
    var coordinates by remember(core, operation) {
        mutableStateOf(assetPoint?.let { "${it.lat}, ${it.lng}" }.orEmpty())
    }
    // Confirm needs a non-null result here, so unparseable text keeps Save disabled.
    val point = GuidedInventory.coordinates(coordinates)
    // Lists the source's available ports, minus "IN" on a splitter source, and minus any port that
    // usesPort reports as taken by a connection.
    val freePorts = source?.availablePorts().orEmpty().filter {
        (source?.parsedType != AssetType.SPLITTER || it != "IN") &&
            connections.none { link -> link.usesPort(source!!.id, it) }
    }
    var port by remember(core, source?.id) { mutableStateOf<String?>(null) }
    // Defaults to the current core, so a replacement keeps the same core unless another is picked.
    var replacementCore by remember(core, operation) { mutableStateOf(core) }
    // For example, with coreCount 4, cores 2 and 3 in use and core 2 selected, this gives 1, 2 and
    // 4; the selected core stays listed even though it is in use.
    val availableCores = remember(cable, connections, core) {
        val used = connections.filter { it.cableId == cable.id }.map { it.fiberCoreNumber }.toSet()
        (1L..cable.coreCount).filter { it == core || it !in used }
    }
    // Not keyed, so the chosen ratio survives core and operation changes.
    var ratio by remember { mutableStateOf(8) }
    var error by remember(core, operation) { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Outside taps and back presses are ignored while a save is running.
    val dismiss = remember(close) { { if (!saving) close() } }
    // Without an existing link a port must be chosen from freePorts, and a null port never
    // matches, which keeps Save disabled.
    val canConfirm = !saving && name.isNotBlank() && point != null &&
        (existing != null || port in freePorts)
    // The source port comes from the existing link when there is one. checkNotNull relies on
    // canConfirm having already required a parsed point.
    val confirm: () -> Unit = {
        val edit = CoreTerminationEdit(
            cableId = cable.id,
            core = core,
            expectedLink = existing,
            sourcePort = existing?.fromPort ?: port.orEmpty(),
            kind = if (operation == "Add splitter") AssetType.SPLITTER else AssetType.TJ_CLOSURE,
            name = name.trim(),
            point = checkNotNull(point),
            outputs = ratio,
            replaceClosureId = if (operation == "Replace splice") toAsset?.id else null,
            replacementCore = replacementCore
        )
        saving = true
        scope.launch {
            val result = save(edit)
            // Cleared before the outcome is checked, so the buttons come back on failure.
            saving = false
            // On failure the exception message is shown, with a generic text when the exception
            // has no message.
            if (result.isSuccess) close() else error = result.exceptionOrNull()?.message ?: "Unable to save."
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { Button(onClick = confirm, enabled = canConfirm) { Text("Save") } },
        dismissButton = { TextButton(onClick = close, enabled = !saving) { Text("Cancel") } },
        title = { Text(cable.name) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                GuidedChoice(
                    label = "Cable core",
                    selected = core,
                    options = (1L..cable.coreCount).toList(),
                    title = { "Core $it" },
                    onSelected = { core = it }
                )
                GuidedChoice(
                    label = "Core termination",
                    selected = operation,
                    options = operations,
                    title = { it },
                    onSelected = { operation = it }
                )
                if (operation == "Replace splice") {
                    GuidedChoice(
                        label = "Replacement core",
                        selected = replacementCore,
                        options = availableCores,
                        title = { "Core $it" },
                        onSelected = { replacementCore = it }
                    )
                }
                // A port is picked only for an unlinked core; a linked core reuses the link's own
                // fromPort.
                if (existing == null) {
                    val sourceName = source?.name.orEmpty()
                    GuidedChoice(
                        label = "Source port · $sourceName",
                        selected = port,
                        options = freePorts,
                        title = { it },
                        onSelected = { port = it }
                    )
                } else if (operation != "Replace splice") {
                    // Shown for the add operations on a linked core, where the new asset is placed
                    // in front of the existing destination.
                    Text("The first output will continue to ${toAsset?.name} · ${existing.toPort} through a local patch.")
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    label = { Text("Name") },
                    singleLine = true
                )
                if (operation == "Add splitter") {
                    GuidedChoice(
                        label = "Splitter ratio",
                        selected = ratio,
                        options = listOf(2, 4, 8, 16, 32, 64, 128, 256, 512),
                        title = { ratio -> "1:$ratio" },
                        onSelected = { ratio = it }
                    )
                }
                OutlinedTextField(
                    value = coordinates,
                    onValueChange = { coordinates = it },
                    label = { Text("Latitude, longitude") },
                    singleLine = true
                )
                // The map picker starts at the destination asset's known position and writes its
                // choice back into the same text field.
                MapLocationButton(
                    rawCoordinates = coordinates,
                    initialPoint = assetPoint,
                    onChanged = { coordinates = it }
                )
                // Holds the last save error, which resets when the core or operation changes.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}
