/*
 * Builds the Monitor tab as a single lazy list from the UI state, and holds a few local states
 * that the list and two dialogs share: the tile filter, the issues flag, the record being edited,
 * the device being inspected and the subscriber search text. Subscriber statuses come from two
 * chained producers: a full load keyed on the state, then a filter keyed on the query and that
 * load. The action builders below write the same dialog states that the dialogs at the end of
 * MonitorScreen read. A non-null value opens a dialog, and a dialog closes by setting its state
 * back to null. equipmentSummary turns each device type's latest reading into the lines shown both
 * on the device card and in the details dialog.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.AssetType
import com.example.model.ConnectionTestResult
import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.model.SubscriberLiveStatus
import com.example.security.DeviceCredentials
import com.example.telemetry.LiveIssue
import com.example.ui.components.ReadingAgeBadge
import com.example.ui.components.StatusPill
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightSurface
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.monitorOnus
import com.example.viewmodel.monitorPppoeUsers
import java.text.DateFormat
import java.util.Date

/**
 * The Monitor tab: the hero (connectivity, sync, refresh and alerts), the live issues list when it
 * is open, the suspected fault banners, the count tiles that filter the list, the device cards and
 * the subscriber statuses with their search. A tap on a device card focuses it and opens its
 * details (readings, connection test, users); a long press opens its record dialog ("Edit or
 * delete"). Duplicate and delete are offered only when their callbacks are given.
 */
@Composable
fun MonitorScreen(
    state: FiberOpsUiState,
    onPollNow: () -> Unit,
    onOpenOps: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenDiagram: () -> Unit,
    onOpenTrace: (NetworkAsset) -> Unit,
    onTraceSubscriber: (SubscriberLiveStatus) -> Unit,
    onTestConnection: (NetworkAsset) -> Unit,
    onSaveCredentials: (DeviceCredentials) -> Unit,
    onGetCredentials: (String) -> DeviceCredentials?,
    onHasCredentials: (String) -> Boolean,
    onEditAsset: (NetworkAsset) -> Unit,
    onSaveAssetPatch: (NetworkAsset) -> Unit,
    onTraceUpstream: (NetworkAsset) -> Unit,
    onTraceDownstream: (NetworkAsset, String?) -> Unit,
    onSelectAsset: (NetworkAsset) -> Unit,
    onFocusAsset: (NetworkAsset) -> Unit,
    liveIssues: List<LiveIssue>,
    issuesOpen: Boolean,
    onSelectIssue: (LiveIssue) -> Unit,
    onDismissIssues: () -> Unit,
    onDuplicateAsset: (() -> Unit)?,
    onDeleteAsset: (() -> Unit)?,
) {
    // The role check runs on every recomposition, and the result is handed to the device and
    // subscriber items.
    val canEdit = state.currentUserRole.canEditTopology()
    // Held with remember, not rememberSaveable, so the filter starts again at ALL whenever the
    // screen re-enters composition.
    var filter by remember { mutableStateOf(MonitorFilter.ALL) }
    // Opened by the hero's Alerts button, or by the shell when it returns from an issue.
    var showIssues by remember(issuesOpen) { mutableStateOf(issuesOpen) }
    // Holds the asset whose record dialog is open, and null while it is closed.
    // OpenAssetRecordAction and EditSubscriberAction set it, and the dialog's close action clears
    // it.
    val localRecord = remember { mutableStateOf<NetworkAsset?>(null) }
    // Holds the asset whose details dialog is open. FocusAssetAction sets it for every type except
    // ONU, and each action in the details dialog clears it.
    val inspectedDevice = remember { mutableStateOf<NetworkAsset?>(null) }
    // Kept as the state holder itself rather than a delegated value, so the text field and
    // filterSubscriberStatuses can share the same instance.
    val searchQuery = remember { mutableStateOf("") }
    // A new FiberOpsUiState restarts this producer. The initial empty list is seen only before the
    // first load; after a restart the previous list stays in place until the new one is assigned.
    val allSubscriberStatuses = produceState(emptyList<SubscriberLiveStatus>(), state) {
        // The loader returns a function that is applied to the producer scope, and its result
        // becomes the full status list.
        value = allSubscriberStatusesLoader(state)(this)
    }
    // Reruns when either the query text or the full list changes, so typing and fresh data both
    // refresh the rows shown below.
    val subscriberStatuses by produceState(
        emptyList<SubscriberLiveStatus>(),
        searchQuery.value,
        allSubscriberStatuses.value
    ) {
        // The two state holders are passed as they are, and the function reads their values
        // itself.
        value = filterSubscriberStatuses(searchQuery, allSubscriberStatuses)
    }
    // Recomputed on every recomposition from state.assets. ALL keeps whatever isManagedEquipment
    // accepts, and every tile filter keeps exactly one AssetType.
    val devices = state.assets.filter { asset ->
        when (filter) {
            MonitorFilter.ALL -> asset.parsedType.isManagedEquipment()
            MonitorFilter.ROUTERS -> asset.parsedType == AssetType.MIKROTIK_ROUTER
            MonitorFilter.OLTS -> asset.parsedType == AssetType.OLT
            MonitorFilter.SWITCHES -> asset.parsedType == AssetType.MANAGED_SWITCH
            MonitorFilter.ONTS -> asset.parsedType == AssetType.ONU
            // The Subscribers tile shows no device cards at all, only the subscriber rows and
            // their search.
            MonitorFilter.SUBSCRIBERS -> false
        }
    }
    // Subscriber rows appear only under ALL or SUBSCRIBERS. For example, under ROUTERS the device
    // list holds only routers, this list is empty and the search field is hidden.
    val subscribers = if (filter == MonitorFilter.ALL || filter == MonitorFilter.SUBSCRIBERS) {
        subscriberStatuses
    } else {
        emptyList()
    }
    val faults = state.suspectedFaults

    // Every item in this list has a key, and keys must be unique across the whole LazyColumn. The
    // "fault:", "device:" and "subscriber:" prefixes keep the same id in two sections from
    // colliding.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("monitor_screen"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(key = "hero") {
            // The Alerts button only flips the local flag. It never calls onDismissIssues, so the
            // caller's issuesOpen is left as it is.
            MonitorHero(
                subtitle = state.workspace?.name,
                state = state,
                onRefresh = onPollNow,
                onAlerts = { showIssues = !showIssues },
                onOps = onOpenOps
            )
        }
        // Because showIssues is remembered with issuesOpen as its key, any change of issuesOpen
        // from the caller resets the flag to that value and discards local toggles.
        if (showIssues) {
            item(key = "issues_header") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Live issues (${liveIssues.size})",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Clears the local flag and also reports the dismissal through
                    // onDismissIssues, unlike the hero's Alerts toggle.
                    TextButton(onClick = {
                        showIssues = false
                        onDismissIssues()
                    }) { Text("Hide") }
                }
            }
            // The empty note sits under the header. The items call below then adds nothing,
            // because its count is zero.
            if (liveIssues.isEmpty()) {
                item(key = "issues_empty") {
                    Text("No live issues.", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The key joins the id and openedAtMs. For example, issue 7 opened at 1000 gives
            // "issue:7:1000", so the same id opened at another time becomes a separate item.
            items(
                liveIssues.size,
                key = LiveIssueItemKey({ "issue:" + (it as LiveIssue).id + ":" + it.openedAtMs }, liveIssues),
                contentType = LiveIssueContentType({ "issue" }, liveIssues)
            ) { index ->
                IssueItem(liveIssues, onSelectIssue).Content(this, index)
            }
        }
        // Fault banners come after the issues and before the tiles. Tapping one traces the fault's
        // sharedAsset.
        items(
            faults.size,
            key = ItemsKeyWrapper({ "fault:" + it.id }, faults),
            contentType = ItemsContentTypeWrapper({ "fault" }, faults)
        ) { index ->
            MonitorFaultItem(index, faults) { fault -> onOpenTrace(fault.sharedAsset) }
        }
        item(key = "tiles") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one tile per entry other than ALL. ALL has no tile of its own and is
                // reached by tapping the selected tile again.
                MonitorFilter.entries.filter { it != MonitorFilter.ALL }.forEach { tile ->
                    val type = when (tile) {
                        MonitorFilter.ROUTERS -> AssetType.MIKROTIK_ROUTER
                        MonitorFilter.OLTS -> AssetType.OLT
                        MonitorFilter.SWITCHES -> AssetType.MANAGED_SWITCH
                        MonitorFilter.ONTS -> AssetType.ONU
                        else -> AssetType.CUSTOMER_ENDPOINT
                    }
                    // Counts ignore both the current filter and the search. The Subscribers tile
                    // counts state.subscribers, and the others count every asset of their type, so
                    // three OLT assets show 3 even while ROUTERS is selected.
                    val count = if (tile == MonitorFilter.SUBSCRIBERS) {
                        state.subscribers.size
                    } else {
                        state.assets.count { it.parsedType == type }
                    }
                    // Tapping the selected tile again goes back to all devices.
                    MonitorCountTile(
                        label = tile.label,
                        count = count,
                        type = type,
                        selected = filter == tile,
                        onClick = { filter = if (filter == tile) MonitorFilter.ALL else tile },
                        modifier = Modifier.weight(1f).testTag("monitor_tile_${tile.name}")
                    )
                }
            }
        }
        // Each device item receives both dialog states along with the trace and focus callbacks.
        items(
            devices.size,
            key = DeviceItemKey({ "device:" + (it as NetworkAsset).id }, devices),
            contentType = DeviceContentType({ "device" }, devices)
        ) { index ->
            MonitorAssetItem(
                devices,
                state,
                onHasCredentials,
                canEdit,
                onOpenTrace,
                onFocusAsset,
                localRecord,
                inspectedDevice
            ).Content(this, index)
        }
        // The query survives while the field is hidden. Returning to ALL or SUBSCRIBERS shows the
        // rows still filtered by the old text.
        if (filter == MonitorFilter.ALL || filter == MonitorFilter.SUBSCRIBERS) {
            item(key = "subscriber_search") {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    label = { Text("Search subscribers") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("subscriber_search")
                )
            }
        }
        // Rows are keyed by the subscriber's id and read the filtered list, which is empty under
        // device tiles.
        items(
            subscribers.size,
            key = SubscriberStatusItemKey({ "subscriber:" + (it as SubscriberLiveStatus).subscriber.id }, subscribers),
            contentType = SubscriberStatusContentType({ "subscriber" }, subscribers)
        ) { index ->
            MonitorSubscriberItem(subscribers, canEdit, onTraceSubscriber, localRecord).Content(this, index)
        }
    }

    // The dialog is drawn outside the LazyColumn, so it does not depend on a list item staying
    // composed. It exists exactly while localRecord is non-null.
    localRecord.value?.let { asset ->
        val close = { localRecord.value = null }
        // Passes, in order, the device record, the close action, an edit handler, an optional
        // duplicate handler, a trace handler, an optional delete handler, the string "actions" and
        // the two credential callbacks.
        MonitorRecordDialog(
            MonitorRecord.Device(asset),
            close,
            {
                // The edited asset is handed on first, and only then is the dialog closed.
                onEditAsset(it)
                close()
            },
            // Duplicate and delete act on the focused asset, so the record's asset is focused first.
            onDuplicateAsset?.let { duplicate ->
                {
                    onFocusAsset(asset)
                    duplicate()
                    close()
                }
            },
            {
                // Unlike edit, this closes the dialog before navigating to the trace.
                close()
                onOpenTrace(it)
            },
            onDeleteAsset?.let { delete ->
                {
                    onFocusAsset(asset)
                    delete()
                    close()
                }
            },
            "actions",
            onGetCredentials,
            onSaveCredentials,
        )
    }

    // Looks the asset up again in the current state.assets so the details show its latest fields.
    // If it is no longer there, the stored copy is used. Every navigation action clears
    // inspectedDevice first, and Map and Diagram also select the asset before opening their
    // screen.
    inspectedDevice.value?.let { asset ->
        MonitorDeviceDetails(
            asset = state.assets.firstOrNull { it.id == asset.id } ?: asset,
            state = state,
            hasKey = onHasCredentials(asset.id),
            onTestConnection = onTestConnection,
            onTrace = {
                inspectedDevice.value = null
                onOpenTrace(it)
            },
            onOpenMap = {
                inspectedDevice.value = null
                onSelectAsset(asset)
                onOpenMap()
            },
            onOpenDiagram = {
                inspectedDevice.value = null
                onSelectAsset(asset)
                onOpenDiagram()
            },
            onDismiss = { inspectedDevice.value = null }
        )
    }
}

/** Opens the record dialog of [asset]. */
internal fun OpenAssetRecordAction(asset: NetworkAsset, localRecord: MutableState<NetworkAsset?>): () -> Unit =
    { localRecord.value = asset }

/**
 * A tap on a device card focuses the asset for polling. Routers, OLTs and switches then open their
 * details; any other type (an ONU) is traced.
 */
internal fun FocusAssetAction(
    asset: NetworkAsset,
    onTraceAsset: (NetworkAsset) -> Unit,
    onFocusAsset: (NetworkAsset) -> Unit,
    inspectedDevice: MutableState<NetworkAsset?>
): () -> Unit = {
    onFocusAsset(asset)
    if (asset.parsedType == AssetType.ONU) onTraceAsset(asset) else inspectedDevice.value = asset
}

/** The subscriber's record is its ONU's device record. */
internal fun EditSubscriberAction(status: SubscriberLiveStatus, localRecord: MutableState<NetworkAsset?>): () -> Unit =
    { status.onuAsset?.let { localRecord.value = it } }

/**
 * Binds one status to onTraceSubscriber, giving a no-argument handler for a row's click.
 */
internal fun TraceSubscriberAction(
    onTraceSubscriber: (SubscriberLiveStatus) -> Unit,
    status: SubscriberLiveStatus
): () -> Unit = { onTraceSubscriber(status) }

/**
 * Binds one issue to onOpenIssue, giving a no-argument handler for the issue row.
 */
internal fun OpenIssueAction(onOpenIssue: (LiveIssue) -> Unit, issue: LiveIssue): () -> Unit = { onOpenIssue(issue) }

/** The body of one live issue row: kind, subject, state and when it was detected. */
internal fun IssueRowContent(issue: LiveIssue): @Composable () -> Unit = {
    Column(
        Modifier.padding(12.dp).testTag("live_issue_${issue.id}"),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(issue.kind.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(issue.subject, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // An unset resolvedAtMs means Active, shown in the error color; any value means Resolved,
        // shown in the primary color. The detection time is openedAtMs in epoch milliseconds,
        // formatted with a medium date and short time in the device's default locale and time
        // zone.
        Text(
            (if (issue.resolvedAtMs == null) "Active" else "Resolved") + " · detected " +
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(issue.openedAtMs)),
            style = MaterialTheme.typography.bodySmall,
            color = if (issue.resolvedAtMs == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }
}

/** The latest reading of a device, as its card shows it; null before any reading. */
internal fun equipmentSummary(asset: NetworkAsset, state: FiberOpsUiState): EquipmentSummary? {
    // Turns Available into its value and every other MetricValue case into null, so listOfNotNull
    // drops metrics that could not be read.
    fun <T> MetricValue<T>.orNull(): T? = (this as? MetricValue.Available<T>)?.value
    // Each type reads its own readings map by asset id. A missing reading yields null through
    // ?.let, and other types always yield null.
    return when (asset.parsedType) {
        // The PPPoE count is always listed, even at zero sessions. For example, unavailable CPU,
        // 40% memory, uptime "3d" and 2 sessions give "Memory 40%", "Up 3d" and "PPPoE 2".
        AssetType.MIKROTIK_ROUTER -> state.routerReadings[asset.id]?.let { reading ->
            EquipmentSummary(
                reading.reachable, reading.observedAtMs, reading.source,
                listOfNotNull(
                    reading.cpuLoadPercent.orNull()?.let { "CPU $it%" },
                    reading.memoryUsedPercent.orNull()?.let { "Memory $it%" },
                    reading.uptimeLabel.orNull()?.let { "Up $it" },
                    "PPPoE ${reading.activePppoeSessions.size}",
                )
            )
        }
        // An empty ponPorts list drops both PON lines. A port counts as up only when operUp is
        // true, so null counts as down. Four ports with three up and 20 of 32 ONUs online give
        // "PON 3/4 up" and "ONUs 20/32 online".
        AssetType.OLT -> state.oltReadings[asset.id]?.let { reading ->
            EquipmentSummary(
                reading.reachable, reading.observedAtMs, reading.source,
                listOfNotNull(
                    reading.ponPorts.takeIf { it.isNotEmpty() }?.let { ports -> "PON ${ports.count { it.operUp == true }}/${ports.size} up" },
                    reading.ponPorts.takeIf { it.isNotEmpty() }?.let { ports -> "ONUs ${ports.sumOf { it.onlineOnus }}/${ports.sumOf { it.registeredOnus }} online" },
                    reading.uplinkStatus.orNull()?.let { "Uplink $it" },
                )
            )
        }
        // With no ports, the ports line is dropped. Otherwise the line counts ports with linkUp,
        // e.g. "Ports 22/24 up".
        AssetType.MANAGED_SWITCH -> state.switchReadings[asset.id]?.let { reading ->
            EquipmentSummary(
                reading.reachable, reading.observedAtMs, reading.source,
                listOfNotNull(
                    reading.ports.takeIf { it.isNotEmpty() }?.let { ports -> "Ports ${ports.count { it.linkUp }}/${ports.size} up" },
                    reading.uptimeLabel.orNull()?.let { "Up $it" },
                )
            )
        }
        // ONUs report online instead of reachable. Rx is formatted to one decimal in the default
        // locale, so -21.37 becomes "Rx -21.4 dBm". A blank ponPort is dropped.
        AssetType.ONU -> state.onuReadings[asset.id]?.let { reading ->
            EquipmentSummary(
                reading.online, reading.observedAtMs, reading.source,
                listOfNotNull(reading.rxOpticalDbm.orNull()?.let { "Rx %.1f dBm".format(it) }, reading.ponPort.ifBlank { null })
            )
        }
        else -> null
    }
}

/** One device card of the Monitor list, drawn from the device's latest reading. */
@Composable
internal fun MonitorEquipmentSummary(
    asset: NetworkAsset,
    uiState: FiberOpsUiState,
    hasKey: Boolean,
    onEdit: (() -> Unit)?,
    onOpen: () -> Unit
) {
    // Computed on each recomposition. A null summary means the device has no reading yet.
    val summary = equipmentSummary(asset, uiState)
    // Without a reading, online falls back to deviceReachability for the asset, which may also be
    // null. A long press does nothing when onEdit is null.
    MonitorDeviceCard(
        asset = asset,
        online = summary?.reachable ?: uiState.deviceReachability[asset.id],
        // The badge takes the reading's time and works out its age itself.
        observedAtMs = summary?.observedAtMs,
        source = summary?.source,
        showKey = hasKey,
        metrics = summary?.metrics.orEmpty(),
        onLongClick = { onEdit?.invoke() },
        onClick = onOpen
    )
}

/** A subscriber's ONU and PPPoE state; a tap traces it, a long press (editors) opens its ONU's record. */
@Composable
internal fun SubscriberStatusCard(status: SubscriberLiveStatus, onEdit: (() -> Unit)?, onTrace: () -> Unit) {
    val subscriber = status.subscriber
    // This is a three-way state: true, false, or null when there is no ONU reading. The pills
    // below map each value to its own label and color.
    val onuOnline = status.onuReading?.online
    // PPPoE counts as online whenever a session exists, whatever the ONU reports.
    val online = status.pppoeSession != null
    // When onEdit is null, combinedClickable gets no long-press handler, so only the tap to trace
    // remains.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onTrace, onLongClick = onEdit, onLongClickLabel = "Edit")
            .testTag("subscriber_card_${subscriber.id}"),
        shape = boxShapeMedium,
        color = midnightSurface,
        border = BorderStroke(1.dp, midnightBorder)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                subscriber.customerRef,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank username is dropped, as is a missing ONU asset. The remaining parts are
            // joined with " · ".
            Text(
                listOfNotNull(subscriber.pppoeUsername.ifBlank { null }, subscriber.serviceLabel, status.onuAsset?.name)
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                val okColor = MaterialTheme.colorScheme.primary
                val badColor = MaterialTheme.colorScheme.error
                val unknownColor = MaterialTheme.colorScheme.onSurfaceVariant
                StatusPill(
                    when (onuOnline) {
                        true -> "ONU online"
                        false -> "ONU offline"
                        null -> "ONU unknown"
                    },
                    when (onuOnline) {
                        true -> okColor
                        false -> badColor
                        null -> unknownColor
                    },
                    midnightSurface
                )
                // A session without an address still reads "PPPoE", because the trailing space is
                // trimmed. A down session uses the neutral color, not the error color.
                StatusPill(
                    if (online) "PPPoE ${status.pppoeSession?.ipv4Address.orEmpty()}".trim() else "PPPoE down",
                    if (online) okColor else unknownColor,
                    midnightSurface
                )
                (status.onuReading?.rxOpticalDbm as? MetricValue.Available<Double>)?.let {
                    // Only an Available Rx value is shown. Any other state leaves the row without
                    // it.
                    Text("Rx %.1f dBm".format(it.value), style = MaterialTheme.typography.labelSmall)
                }
            }
            // The age prefers the router's PPPoE observation time and falls back to the ONU
            // reading's time.
            ReadingAgeBadge(status.pppoeRouterObservedAtMs ?: status.onuReading?.observedAtMs, status.pppoeSource)
        }
    }
}

/**
 * The details of a tapped device: its readings, the connection test with its last result, the
 * login state, and the users behind it (a router's PPPoE users, an OLT's ONUs with their users).
 */
@Composable
private fun MonitorDeviceDetails(
    asset: NetworkAsset,
    state: FiberOpsUiState,
    hasKey: Boolean,
    onTestConnection: (NetworkAsset) -> Unit,
    onTrace: (NetworkAsset) -> Unit,
    onOpenMap: () -> Unit,
    onOpenDiagram: () -> Unit,
    onDismiss: () -> Unit,
) {
    val summary = equipmentSummary(asset, state)
    // While the asset is in testingAssetIds, the status line shows progress and the test button is
    // disabled.
    val testing = asset.id in state.testingAssetIds
    // This is the last stored result for the asset, and it may be null before any test.
    val result = state.connectionTestResults[asset.id]
    // The rows are recomputed only when the state or the asset id changes, not on every
    // recomposition.
    val rows = remember(state, asset.id) {
        val users = state.monitorPppoeUsers()
        when (asset.parsedType) {
            // A router's rows are the PPPoE users whose router id matches it, each labelled with
            // the router's name and no ONU.
            AssetType.MIKROTIK_ROUTER -> users.filter { it.router.id == asset.id }.map { MonitorUserRow(it, asset.name, null) }
            // An OLT lists its ONUs with their users. An ONU without users still gets one row with
            // a null user, so it stays visible.
            AssetType.OLT -> state.monitorOnus(asset.id, users).flatMap { row ->
                if (row.users.isEmpty()) {
                    listOf(MonitorUserRow(null, row.onu.port, row.onu))
                } else {
                    row.users.map { MonitorUserRow(it, row.onu.port, row.onu) }
                }
            }
            else -> emptyList()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("monitor_device_details"),
        title = { Text(asset.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The management address is left out when null. The login flag comes from hasKey,
                // not from the test result.
                Text(
                    listOfNotNull(asset.parsedType.displayName, asset.managementAddress, if (hasKey) "Login saved" else "No login")
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall
                )
                // The metrics line appears only when the summary exists and has at least one line.
                summary?.metrics?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · ")) }
                // A running test takes precedence over any stored result. No result, or an
                // unmatched one, reads "Not tested yet."
                Text(
                    when {
                        testing -> "Testing connection…"
                        // The detected firmware is appended only when present.
                        result is ConnectionTestResult.Reachable -> "Reachable in ${result.latencyMs} ms · ${result.summary}" +
                            (result.firmwareDetected?.let { " · $it" } ?: "")
                        result is ConnectionTestResult.AuthRejected -> "Login rejected: ${result.detail}"
                        result is ConnectionTestResult.Unreachable -> "Unreachable: ${result.detail}"
                        result is ConnectionTestResult.TlsFailed -> "TLS failed: ${result.detail}"
                        result is ConnectionTestResult.UnsupportedIntegration -> "Not supported: ${result.detail}"
                        else -> "Not tested yet."
                    },
                    modifier = Modifier.testTag("connection_test_result"),
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = { onTestConnection(asset) }, enabled = !testing) { Text("Test connection") }
                if (rows.isNotEmpty()) {
                    // Caps the user list at 260dp, so a long list scrolls inside the dialog
                    // instead of growing it.
                    LazyColumn(Modifier.heightIn(max = 260.dp)) {
                        items(rows) { row ->
                            Column(Modifier.padding(vertical = 4.dp)) {
                                Text(row.name, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    listOfNotNull(row.status, row.upstream).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
                // Each of these actions clears the details dialog in MonitorScreen before
                // navigating.
                Row {
                    TextButton(onClick = { onTrace(asset) }) { Text("Trace") }
                    TextButton(onClick = onOpenMap) { Text("Map") }
                    TextButton(onClick = onOpenDiagram) { Text("Diagram") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
