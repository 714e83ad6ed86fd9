/*
 * Walks a user through adding splitters and ONUs below an asset, one child per step, all inside
 * one dialog. The dialog keeps the assets and links it has created and merges them with the
 * caller's lists, so free ports and the serving PON already count earlier steps. Each Continue
 * builds a child asset, a cable, a port connection and, for an ONU, subscriber records, then hands
 * them to completeBranchSetup together with the state holders it may update. ONU choices come from
 * discoverPonOnus for the port's serving PON, and pppoeUsersFor maps each ONU index to its
 * usernames. Back pops the parent history so the user can branch from an earlier asset.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.domain.DiscoveredPonOnu
import com.example.domain.GuidedPort
import com.example.domain.GuidedTopology
import com.example.domain.ServingPon
import com.example.domain.assignedPonIndexes
import com.example.domain.servingPon
import com.example.domain.usesPort
import com.example.model.AssetType
import com.example.model.CableType
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.SubscriberRecord
import com.example.model.Tia598FiberColors
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Guided branch setup from [asset]: step by step, a splitter or an ONU on a free port, with its
 * cable and fiber core. An ONU is picked from the ONUs found on its PON, and its PPPoE users
 * become its subscribers. Each step is saved on its own; a splitter becomes the next parent.
 */
@Composable
fun GuidedBranchSetup(
    asset: NetworkAsset,
    assets: List<NetworkAsset>,
    connections: List<PortConnection>,
    onDismiss: () -> Unit,
    onSave: suspend (GuidedTopology) -> Result<Unit>,
    livePortStates: Map<String, Boolean>,
    discoverPonOnus: suspend (ServingPon, Set<String>) -> List<DiscoveredPonOnu>,
    pppoeUsersFor: (ServingPon, List<DiscoveredPonOnu>) -> Map<String, List<String>>,
) {
    // Discovery and saving run in this scope, which is tied to the dialog's composition.
    val scope = rememberCoroutineScope()
    // Every holder is keyed on asset.id, so opening the setup for another asset starts a fresh
    // session.
    val parent = remember(asset.id) { mutableStateOf(asset) }
    // This is a stack of earlier parents, and Back pops its last entry.
    val parentHistory = remember(asset.id) { mutableStateOf<List<NetworkAsset>>(emptyList()) }
    val selectedPort = remember(asset.id) { mutableStateOf<GuidedPort?>(null) }
    val kind = remember(asset.id) { mutableStateOf(AssetType.SPLITTER) }
    // These hold this session's results. They feed the list at the top of the dialog, the merged
    // lists and the diagram offset of each new child.
    val createdAssets = remember(asset.id) { mutableStateOf<List<NetworkAsset>>(emptyList()) }
    val createdLinks = remember(asset.id) { mutableStateOf<List<PortConnection>>(emptyList()) }
    // While a save runs, dismissal is ignored and the buttons are disabled.
    val saving = remember(asset.id) { mutableStateOf(false) }
    val error = remember(asset.id) { mutableStateOf<String?>(null) }
    var name by remember(asset.id) { mutableStateOf("") }
    // The splitter ratio starts at 1:8 and the fiber core at 1.
    var ratio by remember(asset.id) { mutableStateOf(8) }
    var core by remember(asset.id) { mutableStateOf(1) }
    // onus and usernames come from the latest discovery, and usernames is keyed by ONU index.
    var onus by remember(asset.id) { mutableStateOf<List<DiscoveredPonOnu>>(emptyList()) }
    var usernames by remember(asset.id) { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    var onu by remember(asset.id) { mutableStateOf<DiscoveredPonOnu?>(null) }
    var discovering by remember(asset.id) { mutableStateOf(false) }

    // The caller's items win when ids overlap, and session items fill in only the ones not yet
    // there, so an asset is never counted twice once the caller's list includes it.
    val allAssets = assets + createdAssets.value.filter { created -> assets.none { it.id == created.id } }
    val allLinks = connections + createdLinks.value.filter { created -> connections.none { it.id == created.id } }
    val from = parent.value
    // A port is free when no known link uses it on the current parent, including links created
    // earlier in this session.
    val freePorts = GuidedPort.forAsset(from).filter { p -> allLinks.none { it.usesPort(from.id, p.name) } }
    // The serving PON is looked up only when adding an ONU. With no port chosen, a null port name
    // is passed.
    val pon = if (kind.value == AssetType.ONU) servingPon(from, selectedPort.value?.name, allAssets, allLinks) else null
    // The cable type decides the range of core choices and the new cable's core count.
    val cableType = if (kind.value == AssetType.ONU) CableType.DROP else CableType.DISTRIBUTION

    // Dismissal is ignored while a save is running.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("Branch from ${from.name}") },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each asset created so far is listed by type and name.
                createdAssets.value.forEach { Text("${it.parsedType.displayName} · ${it.name}", style = MaterialTheme.typography.bodySmall) }
                // Live link states are known only for the asset the setup started from.
                GuidedChoice("Port on ${from.name}", selectedPort.value, freePorts, { port ->
                    val live = if (from.id == asset.id) livePortStates[port.name] else null
                    // The port name gets " · up" or " · down" only when a live state is known;
                    // otherwise it stands alone.
                    port.name + when (live) { true -> " · up"; false -> " · down"; null -> "" }
                }) { selectedPort.value = it }
                if (selectedPort.value != null) {
                    // Clears the chosen port, which disables Continue.
                    TextButton(onClick = { selectedPort.value = null }, content = clearPortSelectionButton)
                }
                // Switching kind resets the core to 1 and drops the chosen ONU, because the core
                // range and the ONU list belong to one kind.
                GuidedChoice("Add", kind.value, listOf(AssetType.SPLITTER, AssetType.ONU), { it.displayName }) {
                    kind.value = it
                    core = 1
                    onu = null
                }
                // The name is capped at 80 characters and trimmed when the child is built.
                OutlinedTextField(name, { name = it.take(80) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (kind.value == AssetType.SPLITTER) {
                    // Shown as "1:N". N also becomes the new splitter's port count.
                    GuidedChoice("Splitter ratio", ratio, listOf(2, 4, 8, 16, 32, 64), { "1:$it" }) { ratio = it }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The swatch follows the chosen core's color name.
                    fiberColorSwatch(Tia598FiberColors.colorNameForCore(core))
                    // The cores offered run from 1 to the default core count of the current cable
                    // type.
                    GuidedChoice("Fiber core", core, (1..cableType.defaultCores).toList(), { "Core $it · ${Tia598FiberColors.colorNameForCore(it)}" }) { core = it }
                }
                if (kind.value == AssetType.ONU) {
                    // Without a serving PON there is nothing to discover, so only a hint is shown.
                    if (pon == null) {
                        Text("Choose a port that a PON of an OLT serves.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        OutlinedButton(
                            onClick = {
                                discovering = true
                                error.value = null
                                scope.launch {
                                    // The ONU indexes already assigned on this PON, taken from the
                                    // merged lists, are passed along. A failure is shown as an
                                    // error, and discovering is reset in either case.
                                    runCatching { discoverPonOnus(pon, assignedPonIndexes(pon, allAssets, allLinks)) }
                                        .onSuccess { found ->
                                            onus = found
                                            // The usernames are worked out from the same found
                                            // list, so their keys match the ONUs on offer.
                                            usernames = pppoeUsersFor(pon, found)
                                        }
                                        .onFailure { error.value = guidedSaveError(it) }
                                    discovering = false
                                }
                            },
                            enabled = !discovering,
                            modifier = Modifier.fillMaxWidth().testTag("guided_refresh_onus"),
                            content = refreshOnuListButton,
                        )
                        // Each ONU is labelled with its label, online or offline, and its serial;
                        // null parts are left out.
                        GuidedChoice("ONU on ${pon.olt.name} ${pon.port}", onu, onus, { found ->
                            listOfNotNull(found.label, if (found.online) "online" else "offline", found.serial).joinToString(" · ")
                        }) { found ->
                            onu = found
                            // Picking an ONU fills in its label only when the name is blank, so a
                            // typed name is kept.
                            if (name.isBlank()) name = found.label
                        }
                        onu?.let { found ->
                            val users = usernames[found.index].orEmpty()
                            Text(if (users.isEmpty()) "No PPPoE user found for this ONU." else "PPPoE users: " + users.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // This one line shows errors from both discovery and saving.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row {
                // Back returns to the previous parent and clears the port, since port choices
                // belong to the old parent.
                if (parentHistory.value.isNotEmpty()) {
                    TextButton(onClick = {
                        parent.value = parentHistory.value.last()
                        parentHistory.value = parentHistory.value.dropLast(1)
                        selectedPort.value = null
                    }, enabled = !saving.value, content = backButton)
                }
                // Continue is enabled only with a port, a non-blank name, and no save running.
                val port = selectedPort.value
                // The child shares the parent's coordinates and sits 180 units right of it in the
                // diagram, and 120 units lower for each link this session already made from the
                // parent, so the third child gets diagramY + 240. An ONU gets port count 0 and the
                // chosen ONU's serial and index. An ONU also gets one subscriber per PPPoE
                // username, with the username as its customer reference.
                TextButton(
                    onClick = {
                        if (port == null) return@TextButton
                        val isOnu = kind.value == AssetType.ONU
                        val child = NetworkAsset(
                            id = "asset_${UUID.randomUUID()}",
                            name = name.trim(),
                            assetType = kind.value.name,
                            popId = from.popId,
                            serialNumber = if (isOnu) onu?.serial else null,
                            onuSnmpIndex = if (isOnu) onu?.index else null,
                            splitterRatio = if (isOnu) null else "1:$ratio",
                            portCount = if (isOnu) 0L else ratio.toLong(),
                            latitude = from.latitude,
                            longitude = from.longitude,
                            diagramX = from.diagramX + 180.0,
                            diagramY = from.diagramY + 120.0 * createdLinks.value.count { it.fromAssetId == from.id },
                        )
                        val cable = FiberCable(
                            id = "cable_${UUID.randomUUID()}",
                            name = "${from.name} → ${child.name}",
                            popId = from.popId,
                            cableType = cableType.name,
                            coreCount = cableType.defaultCores.toLong(),
                            fromAssetId = from.id,
                            toAssetId = child.id,
                        )
                        val connection = PortConnection(
                            id = "conn_${UUID.randomUUID()}",
                            popId = from.popId,
                            fromAssetId = from.id,
                            fromPort = port.name,
                            toAssetId = child.id,
                            toPort = child.availablePorts().first(),
                            cableId = cable.id,
                            fiberCoreNumber = core.toLong(),
                            fiberColor = Tia598FiberColors.colorNameForCore(core),
                        )
                        val subscribers = if (isOnu) onu?.let { usernames[it.index] }.orEmpty().map { username ->
                            SubscriberRecord(
                                id = "sub_${UUID.randomUUID()}",
                                customerRef = username,
                                popId = from.popId,
                                onuAssetId = child.id,
                                pppoeUsername = username,
                            )
                        } else emptyList()
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // Every state holder the step may change is passed in, and the call
                            // runs in the dialog's scope.
                            completeBranchSetup(onSave, child, connection, cable, subscribers, saving, createdAssets, createdLinks, selectedPort, kind, parentHistory, parent, error)
                            // The form is cleared only when the save left no error, so a failed
                            // step keeps the typed name and ONU for a retry.
                            if (error.value == null) {
                                name = ""
                                onu = null
                            }
                        }
                    },
                    enabled = !saving.value && port != null && name.isNotBlank(),
                    modifier = Modifier.testTag("guided_branch_continue"),
                    content = continueButton,
                )
            }
        },
        dismissButton = {
            if (createdAssets.value.isEmpty()) TextButton(onClick = onDismiss, enabled = !saving.value, content = cancelSecondaryButton)
            else TextButton(onClick = onDismiss, enabled = !saving.value, content = doneButton)
        },
    )
}
