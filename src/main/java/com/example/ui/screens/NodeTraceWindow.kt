/*
 * Shows a full-screen trace of one network asset and the asset's details. The trace direction and
 * optional start port live in state keyed to the asset. Changing either one reruns
 * TopologyTraceEngine over the current assets, cables, connections, subscribers and fault
 * highlights. The result goes to TraceScreen inside a copy of the UI state. TraceAssetDetails
 * joins the asset's record with its subscriber, router, switch, OLT and ONU readings, links and
 * guided ports into label/value lines, which DetailLine hides when blank.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardBackspace
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.domain.GuidedPort
import com.example.domain.TopologyTraceEngine
import com.example.domain.usesPort
import com.example.model.AssetType
import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.ui.components.FiberCoreBadge
import com.example.ui.components.ReadingAgeBadge
import com.example.ui.components.assetAccentColor
import com.example.ui.components.assetIcon
import com.example.ui.theme.LocalFiberDark
import com.example.viewmodel.FiberOpsUiState
import java.util.Locale

/**
 * Fullscreen node-centred traceback. Starts upstream for ONUs and downstream
 * for every other asset; the operator can switch direction or trace
 * downstream from a specific port.
 */
@Composable
fun NodeTraceWindow(
    uiState: FiberOpsUiState,
    asset: NetworkAsset,
    onClose: () -> Unit,
    onOpenMap: (() -> Unit)?,
    onEditAsset: (() -> Unit)?,
    onOpenDocumentation: (() -> Unit)? = null,
) {
    // Starts as upstream only for ONU assets. Keying on asset.id resets the direction when another
    // asset is shown.
    var upstream by remember(asset.id) { mutableStateOf(asset.parsedType == AssetType.ONU) }
    // Null means a downstream trace from the whole asset. The port-trace callback passed to
    // TraceScreen sets a port name here.
    var portName by remember(asset.id) { mutableStateOf<String?>(null) }

    // Recomputed only when one of these keys changes. A change to other uiState fields, such as
    // telemetry readings, reuses the cached result.
    val result = remember(
        asset, upstream, portName, uiState.assets, uiState.cables, uiState.connections,
        uiState.subscribers, uiState.suspectedFaults,
    ) {
        // Merges every suspected fault's highlighted asset ids into one set, so an asset flagged
        // by several faults appears once.
        val faults = uiState.suspectedFaults.flatMap { it.highlightedAssetIds }.toSet()
        // The upstream trace takes no port, so portName only affects downstream traces.
        if (upstream) TopologyTraceEngine.traceUpstream(asset, uiState.assets, uiState.cables, uiState.connections, uiState.subscribers, faults)
        else TopologyTraceEngine.traceDownstream(asset, portName, uiState.assets, uiState.cables, uiState.connections, uiState.subscribers, faults)
    }
    // Dismissing the dialog by back press or outside tap calls the same onClose as the back arrow.
    Dialog(
        onDismissRequest = onClose,
        // usePlatformDefaultWidth = false lets the trace fill the whole screen.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Read inside the Dialog so the Surface colour comes from the theme in effect there.
        val colors = MaterialTheme.colorScheme
        // Surface fills the whole Dialog window and handles the opaque
        // background itself; safeDrawingPadding() keeps content inside the safe
        // area (clear of the rounded display corners and the status/nav bars)
        // without cropping the bottom of the screen.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            color = colors.background,
        ) {
        // Stacks the header, optional actions, direction toggle, divider and the trace, which
        // takes all remaining height.
        Column {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The accent colour also depends on the dark-theme flag from LocalFiberDark.
                    ActionGlyph(assetIcon(asset.parsedType), assetAccentColor(asset.parsedType, LocalFiberDark.current))
                    Column(Modifier.weight(1f)) {
                        Text(asset.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("Trace · ${asset.parsedType.displayName}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Closes the window the same way a dialog dismissal does.
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardBackspace, null)
                    }
                }
                // Optional actions; the bar only appears when at least one is provided.
                if (onOpenMap != null || onEditAsset != null || onOpenDocumentation != null) {
                    // Buttons appear in the order Map, Docs, Edit, and only for callbacks that are
                    // non-null.
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        onOpenMap?.let { TextButton(onClick = it) { Text("Map") } }
                        onOpenDocumentation?.let { TextButton(onClick = it) { Text("Docs") } }
                        onEditAsset?.let { TextButton(onClick = it) { Text("Edit") } }
                    }
                }
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button is disabled while its direction is active. Both clear portName,
                    // so a trace started from a port reverts to the whole asset after switching
                    // direction and back.
                    TextButton(onClick = { upstream = true; portName = null }, enabled = !upstream) { Text("Upstream") }
                    TextButton(onClick = { upstream = false; portName = null }, enabled = upstream) { Text("Downstream") }
                }
                HorizontalDivider()
                // Only this local copy carries the computed trace, so TraceScreen shows this
                // asset's trace without changing the state it came from.
                val traceState = uiState.copy(activeTrace = result)
                // The second argument switches to upstream. The third ignores its first parameter
                // and traces downstream from the given port.
                TraceScreen(
                    traceState,
                    { upstream = true; portName = null },
                    { _, fromPort -> upstream = false; portName = fromPort },
                    onClose,
                    asset,
                    Modifier.weight(1f),
                )
        }
        }
    }
}

/** Equipment, subscriber, telemetry, link and port details for [asset]. */
@Composable
fun TraceAssetDetails(asset: NetworkAsset, state: FiberOpsUiState) {
    // When the asset has no guided ports, the ports toggle further down is not shown.
    val ports = GuidedPort.forAsset(asset)
    // Keeps links that touch this asset at either end. A link from the asset to itself still
    // appears once.
    val links = state.connections.filter { it.fromAssetId == asset.id || it.toAssetId == asset.id }
    // If two entries share an id, the later one wins.
    val assetsById = state.assets.associateBy { it.id }
    val cablesById = state.cables.associateBy { it.id }
    val router = state.routerReadings[asset.id]
    val switch = state.switchReadings[asset.id]
    val olt = state.oltReadings[asset.id]
    // Null for assets that no subscriber status points to as its ONU, which also hides the
    // subscriber block.
    val subscriberStatus = state.subscriberStatuses.firstOrNull { it.onuAsset?.id == asset.id }
    // Prefer the asset's own ONU reading, fall back to the subscriber's.
    val onu = state.onuReadings[asset.id] ?: subscriberStatus?.onuReading
    // Port list starts collapsed and collapses again whenever a different asset is shown.
    var showPorts by remember(asset.id) { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.surface, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Equipment details", style = MaterialTheme.typography.titleMedium)
            // With neither vendor nor model, the join yields an empty string and the line is
            // hidden.
            DetailLine("Brand and model", listOfNotNull(asset.vendor, asset.model).joinToString(" "))
            DetailLine("Firmware", asset.firmware)
            DetailLine("Serial", asset.serialNumber ?: onu?.serialNumber)
            DetailLine("Splitter ratio", asset.splitterRatio)
            // Appends ":port" only for a port above zero. For example, port 161 gives
            // "address:161", while port 0 or null shows the address alone.
            DetailLine(
                "Management",
                asset.managementAddress?.let { address ->
                    listOfNotNull(address, asset.managementPort?.takeIf { it > 0 }?.toString()).joinToString(":")
                },
            )
            // The monitoring method is only shown when the asset has a management address.
            if (asset.managementAddress != null) {
                DetailLine("Monitoring method", asset.parsedMethod.displayName)
            }
            DetailLine("ONU SNMP index", asset.onuSnmpIndex)
            DetailLine("Site", state.pops.firstOrNull { it.id == asset.popId }?.name)
            // A null locationKnown counts as known; only an explicit false hides the coordinates.
            // Locale.US keeps a dot as the decimal separator on every device.
            if (asset.locationKnown != false) {
                DetailLine("Coordinates", String.format(Locale.US, "%.6f, %.6f", asset.latitude, asset.longitude))
            }
            DetailLine("Notes", asset.notes)
            // Each subscriber field shows only if it is non-blank.
            subscriberStatus?.let { status ->
                DetailLine("Subscriber", status.subscriber.customerRef)
                DetailLine("Mobile", status.subscriber.mobileNumber)
                DetailLine("Address", status.subscriber.address)
                DetailLine("PPPoE username", status.subscriber.pppoeUsername)
                DetailLine("Plan", status.subscriber.planTier)
                status.pppoeSession?.let { session ->
                    DetailLine("PPPoE session", "${session.ipv4Address} · ${session.uptimeLabel}")
                }
            }
            // Each telemetry block appears only when a reading exists for this asset.
            router?.let { reading ->
                DetailLine("Router", if (reading.reachable) "Reachable" else "Unreachable")
                ReadingAgeBadge(reading.observedAtMs, reading.source)
                DetailLine("Uptime", reading.uptimeLabel.displayOrUnavailable())
                DetailLine("CPU", reading.cpuLoadPercent.displayOrUnavailable { "$it%" })
                DetailLine("Memory", reading.memoryUsedPercent.displayOrUnavailable { "$it%" })
                // Always shown when a router reading exists, since a count such as "0" is never
                // blank.
                DetailLine("Active PPPoE sessions", reading.activePppoeSessions.size.toString())
                DetailLine("Connection status", reading.errorBanner)
            }
            switch?.let { reading ->
                DetailLine("Switch", if (reading.reachable) "Reachable" else "Unreachable")
                ReadingAgeBadge(reading.observedAtMs, reading.source)
                DetailLine("Uptime", reading.uptimeLabel.displayOrUnavailable())
                DetailLine("Connection status", reading.errorBanner)
            }
            olt?.let { reading ->
                DetailLine("OLT", if (reading.reachable) "Reachable" else "Unreachable")
                ReadingAgeBadge(reading.observedAtMs, reading.source)
                DetailLine("Uplink", reading.uplinkStatus.displayOrUnavailable())
                // An empty alarm list joins to an empty string, so the line is hidden.
                DetailLine("Alarms", reading.alarms.joinToString(" · "))
                DetailLine("Connection status", reading.errorBanner)
            }
            onu?.let { reading ->
                DetailLine("ONU", if (reading.online) "Online" else "Offline")
                ReadingAgeBadge(reading.observedAtMs, reading.source)
                DetailLine("PON", reading.ponPort)
                DetailLine("RX optical power", reading.rxOpticalDbm.displayOrUnavailable { "$it dBm" })
                DetailLine("TX optical power", reading.txOpticalDbm.displayOrUnavailable { "$it dBm" })
                DetailLine("Disconnect reason", reading.disconnectReason.displayOrUnavailable())
            }
            if (links.isNotEmpty()) {
                HorizontalDivider()
                Text("Connected links", style = MaterialTheme.typography.titleSmall)
                for (link in links) {
                    // Falls back to the raw id when the linked asset is not in the asset list.
                    val fromName = assetsById[link.fromAssetId]?.name ?: link.fromAssetId
                    val toName = assetsById[link.toAssetId]?.name ?: link.toAssetId
                    Text(
                        "$fromName · ${link.fromPort} → $toName · ${link.toPort}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val cable = cablesById[link.cableId]
                    // With no matching cable the value is null and the line is hidden.
                    DetailLine("Cable", cable?.let { "${it.name} · ${it.lengthMeters} m · ${it.coreCount} cores" })
                    // Normalises case, so "FIBER" becomes "Fiber".
                    DetailLine("Medium", link.medium?.lowercase(Locale.ROOT)?.replaceFirstChar { it.uppercase() })
                    DetailLine("Splice loss", link.spliceLossDb?.let { "$it dB" })
                    // A core badge is drawn only for core numbers above zero.
                    if (link.fiberCoreNumber > 0L) {
                        FiberCoreBadge(link.fiberCoreNumber.toInt(), link.fiberColor)
                    }
                }
            }
            if (ports.isNotEmpty()) {
                TextButton(onClick = { showPorts = !showPorts }) {
                    Text(if (showPorts) "Hide ports" else "Show ports (${ports.size})")
                }
                if (showPorts) {
                    for (port in ports) {
                        // A port used by any of this asset's links shows "Mapped" in place of its
                        // default use text.
                        val mapped = links.any { it.usesPort(asset.id, port.name) }
                        // Telemetry port names match case-insensitively, so "ETH1" matches "eth1".
                        val routerInterface = router?.interfaces?.firstOrNull { it.name.equals(port.name, ignoreCase = true) }
                        val switchPort = switch?.ports?.firstOrNull { it.portName.equals(port.name, ignoreCase = true) }
                        val ponPort = olt?.ponPorts?.firstOrNull { it.portName.equals(port.name, ignoreCase = true) }
                        // Link state comes from the first telemetry source that knows the port.
                        val up = when {
                            // When no source knows the port, up is null and the Up/Down part is
                            // left out.
                            routerInterface != null -> routerInterface.running
                            switchPort != null -> switchPort.linkUp
                            else -> ponPort?.operUp
                        }
                        // If the router interface is missing or has neither rate, portRates
                        // returns null and the switch port is tried. Switch rates count only when
                        // they are MetricValue.Available.
                        val rates = routerInterface?.let { portRates(it.rxMbps, it.txMbps) }
                            ?: switchPort?.let {
                                portRates(
                                    (it.rxMbps as? MetricValue.Available<Double>)?.value,
                                    (it.txMbps as? MetricValue.Available<Double>)?.value,
                                )
                            }
                        // listOfNotNull drops unknown parts. For example, a mapped port with known
                        // state and only an RX rate reads "kind · Mapped · Up · 12.3 RX / — TX
                        // Mbps".
                        val parts = listOfNotNull(
                            port.kind.label,
                            if (mapped) "Mapped" else port.use,
                            up?.let { if (it) "Up" else "Down" },
                            rates,
                            ponPort?.let { "${it.onlineOnus}/${it.registeredOnus} mapped ONUs online" },
                        )
                        // The port name serves as the line's label. The value is never blank,
                        // because port.kind.label is non-null and so always joined in.
                        DetailLine(port.name, parts.joinToString(" · "))
                    }
                }
            }
        }
    }
}

/** Formats RX/TX throughput; null when neither rate is known. */
private fun portRates(rx: Double?, tx: Double?): String? {
    // Returning null lets the caller fall through to the next rate source or leave out the rates
    // part.
    if (rx == null && tx == null) return null
    // One decimal place; a missing side shows a dash. For example, rx 12.345 and tx null give
    // "12.3 RX / — TX Mbps".
    val rxText = rx?.let { String.format(Locale.US, "%.1f", it) } ?: "—"
    val txText = tx?.let { String.format(Locale.US, "%.1f", it) } ?: "—"
    return "$rxText RX / $txText TX Mbps"
}

/** A "label · value" line; hidden when the value is null or blank. */
@Composable
private fun DetailLine(label: String, value: String?) {
    // The blank check also hides values that were built from empty joins or empty strings.
    if (!value.isNullOrBlank()) {
        Text(
            "$label · $value",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
