/*
 * Renders the fiber trace screen as one scrolling list: either a single asset's details or a
 * picker for starting traces, followed by the result of whatever trace is active in the UI state.
 * The picker has upstream chips for subscribers, which start from their ONU, and downstream chips
 * for OLT, splitter, TJ closure and ODF assets. A tap only calls onTraceUpstream or
 * onTraceDownstream. The trace that is shown is always read back from uiState.activeTrace, which
 * drives the PON port chooser, the unrecorded-splice banner, the affected-subscriber list and the
 * hop chain. Search text and the chosen PON port are local remembered state, and TraceSearch and
 * TraceHopCard draw the search field and each path step.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.GuidedPort
import com.example.domain.PortKind
import com.example.model.NetworkAsset
import com.example.model.TraceHop
import com.example.ui.components.assetAccentColor
import com.example.ui.components.assetIcon
import com.example.ui.components.boxShapeMedium
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.FiberCoreBadge
import com.example.ui.components.SuspectedFaultBannerCard
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors
import com.example.ui.theme.LocalFiberDark
import com.example.ui.theme.electricBlueBright
import com.example.ui.theme.electricBlueLight
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.midnightBlack
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightElevated
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.sunsetOrange
import com.example.ui.theme.sunsetOrangeContainer
import com.example.ui.theme.sunsetOrangeLight
import com.example.viewmodel.FiberOpsUiState

/**
 * Screen entry point. It reads everything from uiState and reports user choices only through the
 * three callbacks. onTraceDownstream takes a port label, which is null for an unfiltered trace or
 * a PON port name chosen in the OLT chooser. onOpenDiagramToComplete is only reachable from the
 * unrecorded-splice banner, and only for roles that may edit topology.
 */
@Composable
fun TraceScreen(
    uiState: FiberOpsUiState,
    onTraceUpstream: (NetworkAsset) -> Unit,
    onTraceDownstream: (NetworkAsset, portLabel: String?) -> Unit,
    onOpenDiagramToComplete: () -> Unit,
    // When non-null, show this asset's details instead of the
    // subscriber/asset picker.
    asset: NetworkAsset? = null,
    modifier: Modifier = Modifier,
) {
    // Holds the raw text exactly as typed so the field echoes it. Trimming and lowercasing happen
    // only inside the two filters, so spaces around a query never stop a match.
    var searchQuery by remember { mutableStateOf("") }
    // PON port chosen in the OLT port chooser; null means all ports. A change of trace direction
    // clears it, so a port picked before never stays highlighted on a later unfiltered trace.
    var selectedPort by remember(uiState.activeTrace?.direction) { mutableStateOf<String?>(null) }

    // Recomputed only when the subscriber statuses or the query change. A query that is empty
    // after trimming returns the original list unchanged, so clearing the search shows every
    // subscriber again.
    val filtered = remember(uiState.subscriberStatuses, searchQuery) {
        val query = searchQuery.trim().lowercase()
        if (query.isEmpty()) uiState.subscriberStatuses else {
            // A status matches when any of four fields contains the query, ignoring case. For
            // example, "  AB " becomes "ab" and matches customerRef "Cab-12". A status with no ONU
            // asset can match only by customerRef or PPPoE username, because the null ONU checks
            // fall back to false.
            uiState.subscriberStatuses.filter { status ->
                status.subscriber.customerRef.lowercase().contains(query) ||
                    status.subscriber.pppoeUsername.lowercase().contains(query) ||
                    (status.onuAsset?.name?.lowercase()?.contains(query) ?: false) ||
                    (status.onuAsset?.serialNumber?.lowercase()?.contains(query) ?: false)
            }
        }
    }

    // Assets that can start a downstream trace, narrowed by the search query.
    val terminationAssets = remember(uiState.assets, searchQuery) {
        // Uses the same trim-and-lowercase normalisation as the subscriber filter, so one search
        // box narrows both chip rows at once.
        val query = searchQuery.trim().lowercase()
        // First keeps only the four branch types, then applies the query to the asset name or the
        // type's display name. Typing part of a type's display name therefore lists every asset of
        // that type, whatever its name.
        uiState.assets
            .filter { it.parsedType in setOf(
                com.example.model.AssetType.OLT,
                com.example.model.AssetType.SPLITTER,
                com.example.model.AssetType.TJ_CLOSURE,
                com.example.model.AssetType.ODF
            ) }
            .filter { a ->
                query.isEmpty() ||
                    a.name.lowercase().contains(query) ||
                    a.parsedType.displayName.lowercase().contains(query)
            }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(midnightBlack),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With an asset supplied, only its details are drawn in place of the search, fault cards
        // and both chip rows. The active-trace section further down sits outside this branch, so
        // it still renders beneath the details.
        if (asset != null) {
            item { TraceAssetDetails(asset = asset, state = uiState) }
        } else {
            item {
                Text(
                    "FIBER TRACE",
                    style = MaterialTheme.typography.labelMedium,
                    color = electricBlueLight,
                )
            }
            item {
                TraceSearch(query = searchQuery, onQueryChange = { searchQuery = it })
            }
            // Fault cards come before the chip rows and are keyed by fault id, so each card keeps
            // its identity when the list changes. Each card traces downstream from its shared asset.
            if (uiState.suspectedFaults.isNotEmpty()) {
                val faults = uiState.suspectedFaults
                items(faults.size, key = { faults[it].id }) { i ->
                    SuspectedFaultBannerCard(faults[i], TraceAssetAction({ onTraceDownstream(it, null) }, faults[i]))
                }
            }
            // Upstream section: tap a subscriber chip to trace back to the OLT.
            item {
                // Header strip for the upstream row: a tinted band with an icon, a title and a
                // direction hint. The weighted spacer pushes the hint to the right edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(electricBlueLight.copy(alpha = 0.08f), boxShapeMedium)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowUpward,
                        contentDescription = null,
                        tint = electricBlueLight,
                        modifier = Modifier.size(17.dp),
                    )
                    Text(
                        "Upstream",
                        style = MaterialTheme.typography.titleSmall,
                        color = inkPrimary,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "ONU → OLT",
                        style = MaterialTheme.typography.labelMedium,
                        color = electricBlueLight,
                    )
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys come from subscriber ids, so two statuses for the same subscriber in
                    // the filtered list would break the lazy row, which requires unique keys.
                    items(filtered.size, key = { "up_" + filtered[it].subscriber.id }) { i ->
                        UpstreamChip(filtered, uiState, onTraceUpstream)(this, i)
                    }
                }
            }

            // Downstream section: OLT, splitter, TJ closure and ODF assets
            // can each start a downstream trace.
            item {
                // Header strip for the downstream row. It mirrors the upstream strip but uses the
                // orange accent.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(sunsetOrangeLight.copy(alpha = 0.08f), boxShapeMedium)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowDownward,
                        contentDescription = null,
                        tint = sunsetOrangeLight,
                        modifier = Modifier.size(17.dp),
                    )
                    Text(
                        "Downstream",
                        style = MaterialTheme.typography.titleSmall,
                        color = inkPrimary,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Branch → ONUs",
                        style = MaterialTheme.typography.labelMedium,
                        color = sunsetOrangeLight,
                    )
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(terminationAssets.size, key = { "dn_" + terminationAssets[it].id }) { i ->
                        val branch = terminationAssets[i]
                        // Highlighting compares only the start asset id, whatever the trace
                        // direction.
                        val selected = uiState.activeTrace?.startAsset?.id == branch.id
                        // The click first clears selectedPort so the chooser falls back to "All
                        // ports" for the newly chosen branch. It then asks for an unfiltered
                        // downstream trace by passing a null port.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                selectedPort = null
                                onTraceDownstream(branch, null)
                            },
                            label = { Text(branch.name) },
                            shape = boxShapeSmall,
                            colors = minimalFilterChipColors(),
                            border = minimalFilterChipBorder(selected),
                        )
                    }
                }
            }
        }
        // From here on the code runs in both modes, with or without a supplied asset.
        val activeTrace = uiState.activeTrace
        if (activeTrace == null) {
            item {
                // Placeholder card shown while no trace is active.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = boxShapeMedium,
                    color = midnightSurface,
                    border = BorderStroke(1.dp, midnightBorder),
                ) {
                    // The "no match" text appears only when the query has non-blank text and both
                    // subscriber and branch lists are empty. A query that matches only branches,
                    // for example, still shows the generic prompt.
                    Text(
                        if (searchQuery.isNotBlank() && filtered.isEmpty() && terminationAssets.isEmpty())
                            "No subscribers or branches match your search."
                        else
                            "Select a subscriber or branch to see its fiber path.",
                        modifier = Modifier.padding(16.dp),
                        color = inkSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // Downstream traces from an OLT get a chooser for its PON ports
            // at the top of the hop chain.
            if (
                activeTrace.startAsset.parsedType == com.example.model.AssetType.OLT &&
                activeTrace.direction == com.example.model.TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS
            ) {
                // The chooser row is a single item of the outer list, so it scrolls away with the
                // content above it.
                item {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        item {
                            // "All ports" is highlighted whenever selectedPort is null, including
                            // right after a branch chip tap. The highlight follows the last tap on
                            // this screen and is never read back from the trace.
                            val allSelected = selectedPort == null
                            FilterChip(
                                selected = allSelected,
                                onClick = {
                                    selectedPort = null
                                    onTraceDownstream(activeTrace.startAsset, null)
                                },
                                label = { Text("All ports") },
                                shape = boxShapeSmall,
                                colors = minimalFilterChipColors(),
                                border = minimalFilterChipBorder(allSelected),
                            )
                        }
                        // Port names come from GuidedPort.forAsset for the trace's start asset,
                        // keeping only PON ports. If the asset has none, the row holds only the
                        // "All ports" chip.
                        val ponPorts = GuidedPort.forAsset(activeTrace.startAsset)
                            .filter { it.kind == PortKind.PON }
                            .map { it.name }
                        // Port chips carry no keys, so they are tracked by position in the row.
                        // Each tap stores the port name locally and asks for a downstream trace
                        // limited to that port.
                        items(ponPorts.size) { i ->
                            val port = ponPorts[i]
                            val selected = selectedPort == port
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    selectedPort = port
                                    onTraceDownstream(activeTrace.startAsset, port)
                                },
                                label = { Text(port) },
                                shape = boxShapeSmall,
                                colors = minimalFilterChipColors(),
                                border = minimalFilterChipBorder(selected),
                            )
                        }
                    }
                }
            }
            // Banner shown when the trace stopped at an unrecorded splice.
            // Users who can edit topology get a button that opens the
            // diagram to complete it.
            if (activeTrace.stoppedAtUnrecordedSplice && activeTrace.stoppingReason != null) {
                // The banner needs both the stop flag and a non-null reason, so a stop with no
                // reason shows nothing. The null check also lets the reason go straight into Text
                // below.
                item {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("unrecorded_splice_banner"),
                        shape = boxShapeMedium,
                        color = sunsetOrangeContainer,
                        border = BorderStroke(1.dp, sunsetOrange),
                    ) {
                        // The banner is laid out as a title row with an icon, the stopping reason,
                        // and an optional action button, stacked and left-aligned.
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.ErrorOutline,
                                    contentDescription = null,
                                    tint = sunsetOrange,
                                    modifier = Modifier.size(18.dp),
                                )
                                Text(
                                    "UNRECORDED SPLICE STOP",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = sunsetOrangeLight,
                                )
                            }
                            Text(
                                activeTrace.stoppingReason,
                                style = MaterialTheme.typography.bodySmall,
                                color = inkPrimary,
                            )
                            // The button appears only when the current role's canEditTopology()
                            // returns true. Other roles see the reason with no action.
                            if (uiState.currentUserRole.canEditTopology()) {
                                Button(
                                    onClick = onOpenDiagramToComplete,
                                    shape = boxShapeMedium,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = sunsetOrange,
                                        contentColor = androidx.compose.ui.graphics.Color.White,
                                    ),
                                ) {
                                    Text("Open diagram to complete")
                                }
                            }
                        }
                    }
                }
            }

            // Subscribers fed by the traced path, with their live status.
            val downstreamIds = activeTrace.downstreamSubscribers.map { it.id }.toSet()
            // Keeps the order of uiState.subscriberStatuses, not the order of the trace. Traced
            // subscribers with no status entry are left out, and the whole section, header
            // included, is skipped when none remain.
            val affected = uiState.subscriberStatuses.filter { it.subscriber.id in downstreamIds }
            if (affected.isNotEmpty()) {
                item {
                    Text(
                        "SUBSCRIBERS (${affected.size})",
                        style = MaterialTheme.typography.labelMedium,
                        color = electricBlueLight,
                    )
                }
                // Keys are prefixed "traced_sub_", which keeps them apart from the outer list's
                // fault-id keys and hop keys.
                items(affected.size, key = { "traced_sub_" + affected[it].subscriber.id }) { i ->
                    TraceSubscriberItem(affected)(this, i)
                }
            }
            // The hop count in the header is the full number of hops in the trace.
            item {
                Text(
                    "PHYSICAL PATH (${activeTrace.hops.size} HOPS)",
                    style = MaterialTheme.typography.labelMedium,
                    color = electricBlueLight,
                )
            }
            // Each key joins direction, step index and asset id, so the same asset can appear
            // twice on a path as long as its step index differs. isLast is true only for the final
            // hop, which then draws no connector below its icon.
            items(activeTrace.hops.size, key = {
                val hop = activeTrace.hops[it]
                "${activeTrace.direction}_${hop.stepIndex}_${hop.asset.id}"
            }) { index ->
                TraceHopCard(
                    hop = activeTrace.hops[index],
                    isLast = index == activeTrace.hops.size - 1
                )
            }
        }
    }
}


/**
 * Search field built on BasicTextField. The text is owned by the caller and every edit, including
 * the clear button, goes out through onQueryChange. Only focus is kept here, and it is used to
 * switch the border to the bright accent while the field is focused.
 */
@Composable
private fun TraceSearch(query: String, onQueryChange: (String) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The decoration box draws the search icon, the placeholder, the input and the clear button
    // inside one bordered row 46dp high.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = inkPrimary),
        cursorBrush = SolidColor(electricBlueBright),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("trace_search_input")
            .semantics { contentDescription = "Search subscribers and devices" }
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(midnightSurface, boxShapeMedium)
                    .border(
                        1.dp,
                        if (focused) electricBlueBright else midnightBorder,
                        boxShapeMedium,
                    )
                    .padding(start = 12.dp, end = if (query.isEmpty()) 12.dp else 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The Box takes the remaining width between the search icon and the optional clear
                // button.
                Icon(Icons.Filled.Search, contentDescription = null, tint = inkMuted, modifier = Modifier.size(18.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn in the same Box as the input, so it sits under the
                    // cursor. It shows only while the query is empty, including text made only of
                    // spaces being absent.
                    if (query.isEmpty()) {
                        Text(
                            "Search subscribers or devices",
                            style = MaterialTheme.typography.bodyMedium,
                            color = inkMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The inner text field has to be placed exactly once inside the decoration
                    // box, so it sits outside the placeholder condition.
                    inner()
                }
                // The clear button appears only with text present. The row's end padding drops to
                // zero at the same moment, because the icon button brings its own touch area.
                if (query.isNotEmpty()) {
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search")
                    }
                }
            }
        },
    )
}

/**
 * Draws one step of the traced path: a small type icon with a vertical connector on the left and a
 * detail card on the right. A suspected fault node switches the icon, connector and card to
 * orange.
 */
@Composable
private fun TraceHopCard(hop: TraceHop, isLast: Boolean) {
    // Orange overrides the usual per-type colour for suspected fault nodes. Otherwise the colour
    // comes from the asset type and the current dark-theme flag.
    val accent = if (hop.isSuspectedFaultNode) sunsetOrange else assetAccentColor(hop.asset.parsedType, LocalFiberDark.current)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        ) {
            // The icon tile is 26dp square. Its border is the accent at 60% alpha, so it reads
            // lighter than the full-strength type code in the card.
            Surface(
                modifier = Modifier.size(26.dp),
                shape = boxShapeSmall,
                color = if (hop.isSuspectedFaultNode) sunsetOrangeContainer else midnightElevated,
                border = BorderStroke(1.dp, accent.copy(alpha = 0.6f)),
            ) {
                Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                    Icon(
                        assetIcon(hop.asset.parsedType),
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
            // The 38dp line links this icon to the next hop's icon and is drawn orange when this
            // hop is the suspected node.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .width(1.5.dp)
                        .height(38.dp)
                        .background(
                            if (hop.isSuspectedFaultNode) sunsetOrange else midnightBorder,
                        ),
                )
            }
        }
        Surface(
            modifier = Modifier.weight(1f),
            shape = boxShapeMedium,
            color = if (hop.isSuspectedFaultNode) sunsetOrangeContainer else midnightSurface,
            border = BorderStroke(
                1.dp,
                if (hop.isSuspectedFaultNode) sunsetOrange else midnightBorder,
            ),
        ) {
            Column(modifier = Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // SpaceBetween puts the asset name at the left and the type's short code, in the
                // accent colour, at the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        hop.asset.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = inkPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        hop.asset.parsedType.shortCode,
                        style = MaterialTheme.typography.labelSmall,
                        color = accent,
                    )
                }
                // The separator is added only when both ports exist. An ingress "P1" with egress
                // "P2" gives "In P1  ·  Out P2", an egress alone gives "Out P2", and with neither
                // the string stays empty and the line is skipped.
                val ports = buildString {
                    hop.ingressPort?.let { append("In $it") }
                    if (hop.ingressPort != null && hop.egressPort != null) append("  ·  ")
                    hop.egressPort?.let { append("Out $it") }
                }
                if (ports.isNotBlank()) {
                    Text(ports, style = MaterialTheme.typography.labelSmall, color = inkSecondary)
                }
                // The row shows when either the cable or the core number is known. With only the
                // cable known, the badge is given core number 0 along with the hop's fiber colour.
                if (hop.viaCable != null || hop.fiberCoreNumber != null) {
                    Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        FiberCoreBadge(hop.fiberCoreNumber ?: 0, hop.fiberColor)
                        hop.viaCable?.let {
                            // The cable label appends its core count, so a 48-core cable named
                            // "Feeder-A" reads "Feeder-A (48C)".
                            Text(
                                "${it.name} (${it.coreCount}C)",
                                style = MaterialTheme.typography.labelSmall,
                                color = electricBlueLight,
                            )
                        }
                    }
                }
                // The warning line adds a text label to the orange styling, so a suspected node is
                // marked by text as well as colour.
                if (hop.isSuspectedFaultNode) {
                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.WarningAmber, null, tint = sunsetOrange, modifier = Modifier.size(13.dp))
                        Text("Suspected fault node", style = MaterialTheme.typography.labelSmall, color = sunsetOrangeLight)
                    }
                }
            }
        }
    }
}
