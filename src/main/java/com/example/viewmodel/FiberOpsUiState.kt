/*
 * Holds one immutable snapshot of everything the fiber-operations screens render: workspace and
 * staff, the mapped network (sites, assets, cables, port links, subscribers), queued local edits,
 * per-device telemetry maps and monitoring or simulator flags. Derived properties are recomputed
 * on every read from these fields and are never stored. The sync summary ranks pending edits, and
 * the per-subscriber status joins subscribers to assets, ONU readings, shared snapshots and router
 * PPPoE sessions.
 */
package com.example.viewmodel

import com.example.data.local.PendingEditEntity
import com.example.model.ConnectionTestResult
import com.example.model.FiberCable
import com.example.model.MetricValue
import com.example.model.MikroTikReading
import com.example.model.MonitoringConnectivityState
import com.example.model.NetworkAsset
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.PopSite
import com.example.model.PortConnection
import com.example.model.ReadingSource
import com.example.model.SimulatorScenario
import com.example.model.StaffMember
import com.example.model.StaffRole
import com.example.model.StatusSnapshot
import com.example.model.SubscriberLiveStatus
import com.example.model.SubscriberRecord
import com.example.model.SuspectedFaultArea
import com.example.model.SwitchReading
import com.example.model.SyncState
import com.example.model.TraceResult
import com.example.model.Workspace

/**
 * Defaults describe the state before loading finishes: bootstrapping is true, the role is ADMIN,
 * monitoring is paused as if backgrounded, and every collection is empty.
 */
data class FiberOpsUiState(
    val isBootstrapping: Boolean = true,
    val errorBanner: String? = null,
    val toastMessage: String? = null,

    val workspace: Workspace? = null,
    val currentUserRole: StaffRole = StaffRole.ADMIN,
    val staffMembers: List<StaffMember> = emptyList(),

    val pops: List<PopSite> = emptyList(),
    val assets: List<NetworkAsset> = emptyList(),
    val cables: List<FiberCable> = emptyList(),
    val connections: List<PortConnection> = emptyList(),
    val subscribers: List<SubscriberRecord> = emptyList(),
    val sharedSnapshots: Map<String, StatusSnapshot> = emptyMap(),
    val pendingEdits: List<PendingEditEntity> = emptyList(),

    val routerReadings: Map<String, MikroTikReading> = emptyMap(),
    val oltReadings: Map<String, OltReading> = emptyMap(),
    val switchReadings: Map<String, SwitchReading> = emptyMap(),
    val onuReadings: Map<String, OnuReading> = emptyMap(),
    val deviceReachability: Map<String, Boolean> = emptyMap(),

    val connectivityState: MonitoringConnectivityState = MonitoringConnectivityState.PAUSED_BACKGROUND,
    val simulatorMode: Boolean = false,
    val simulatorScenario: SimulatorScenario = SimulatorScenario.HEALTHY_BRANCH,
    val simulateOfflineInternet: Boolean = false,
    val isPollingForeground: Boolean = true,
    val focusedAssetId: String? = null,
    val connectionTestResults: Map<String, ConnectionTestResult> = emptyMap(),
    val testingAssetIds: Set<String> = emptySet(),
    val suspectedFaults: List<SuspectedFaultArea> = emptyList(),
    val activeTrace: TraceResult? = null,
    val undoDepth: Int = 0,
    val vaultedDeviceCount: Int = 0,
    val lastPollSweepMs: Long = 0L,
    val phoneOffline: Boolean = false
) {
    // True once any loaded asset id appears in DEMO_ASSET_IDS, so one demo asset among real ones
    // is enough.
    val demoNetworkLoaded: Boolean get() = assets.any { it.id in DEMO_ASSET_IDS }

    val overallSyncState: SyncState
        get() = when {
            // This check comes first so that one flagged edit outranks any number of ordinary
            // queued edits. For example, three edits with one NEEDS_ATTENTION give
            // NEEDS_ATTENTION, not SAVED_LOCALLY.
            pendingEdits.any { it.status == "NEEDS_ATTENTION" } -> SyncState.NEEDS_ATTENTION
            // Any other non-empty queue means the changes exist only on the device. An empty queue
            // counts as synced.
            pendingEdits.isNotEmpty() -> SyncState.SAVED_LOCALLY
            else -> SyncState.SYNCED
        }

    val subscriberStatuses: List<SubscriberLiveStatus>
        get() {
            // If asset ids repeat, associateBy keeps the last asset with that id.
            val assetMap = assets.associateBy { it.id }
            // Sessions from every router are merged into one map keyed by lowercase username, so a
            // username seen on two routers resolves to the session read last.
            val pppoeByUser = routerReadings.values
                .flatMap { it.activePppoeSessions }
                .associateBy { it.username.lowercase() }
            // This is the newest observation time across all routers, or null when there are no
            // router readings at all.
            val latestTelemetryAt = routerReadings.values.maxOfOrNull { it.observedAtMs }
            // The source label comes only from the first router reading. With no readings it
            // defaults to LOCAL_CACHE, but it is used only when a timestamp exists.
            val telemetrySource = routerReadings.values.firstOrNull()?.source ?: ReadingSource.LOCAL_CACHE
            return subscribers.map { sub ->
                val asset = assetMap[sub.onuAssetId]
                // Fall back to the shared snapshot when no live ONU reading exists
                val liveOnu = onuReadings[sub.onuAssetId] ?: sharedSnapshots[sub.onuAssetId]?.let { snap ->
                    OnuReading(
                        onuAssetId = sub.onuAssetId,
                        serialNumber = asset?.serialNumber ?: sub.customerRef,
                        oltAssetId = "",
                        ponPort = "Snapshot",
                        online = snap.onuOnline,
                        observedAtMs = snap.observedAtMs,
                        source = ReadingSource.SHARED_SNAPSHOT,
                        rxOpticalDbm = snap.rxPowerDbm?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable(),
                        disconnectReason = snap.disconnectReason?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable()
                    )
                }
                // Both sides are lowercased, so "Alice" matches a session for "alice".
                val session = pppoeByUser[sub.pppoeUsername.lowercase()]
                // The router-wide timestamp wins even when this subscriber has no session. The
                // snapshot time is used only when no router has reported.
                val lastSeen = latestTelemetryAt ?: sharedSnapshots[sub.onuAssetId]?.observedAtMs
                SubscriberLiveStatus(
                    subscriber = sub,
                    onuAsset = asset,
                    onuReading = liveOnu,
                    pppoeSession = session,
                    pppoeRouterObservedAtMs = lastSeen,
                    pppoeSource = if (latestTelemetryAt != null) {
                        // Router telemetry exists, so the label follows the first router's source.
                        telemetrySource
                    } else {
                        // With no router readings, any timestamp came from the shared snapshot.
                        ReadingSource.SHARED_SNAPSHOT
                    }
                )
            }
        }
}
