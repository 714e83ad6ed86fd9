/*
 * Holds one workspace's network state in a single StateFlow and routes user edits to the topology
 * repository. On creation it starts three tracked collectors: a mirror of the repository network,
 * the local pending edits, and a poll loop gated on foreground or the background service. It then
 * reads the vaulted device count and opens the repository. Edits run in viewModelScope, and their
 * Result goes through reportSave, which sets either a toast or an error banner. Asset moves, cable
 * route changes and connection creates or deletes push onto an in-memory undo stack whose size is
 * mirrored as undoDepth. Sign-out cancels the collectors and resets the state.
 */
package com.example.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.FiberOpsDatabase
import com.example.data.local.PhoneNetwork
import com.example.data.remote.FirestoreTopologyRepository
import com.example.data.remote.SampleTopologySeeder
import com.example.domain.DiscoveredPonOnu
import com.example.domain.GuidedTopology
import com.example.domain.ServingPon
import com.example.domain.TopologyTraceEngine
import com.example.model.ConnectionType
import com.example.model.ConnectionValidationResult
import com.example.model.CoreTerminationEdit
import com.example.model.FiberCable
import com.example.model.MonitoringConnectivityState
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.SimulatorScenario
import com.example.model.SubscriberRecord
import com.example.model.Tia598FiberColors
import com.example.security.DeviceCredentialVault
import com.example.security.DeviceCredentials
import com.example.telemetry.BackgroundMonitoringService
import com.example.telemetry.DevicePollingEngine
import com.example.telemetry.LiveIssueStore
import com.example.viewmodel.saveAsset as saveAssetBody
import com.example.viewmodel.saveCable as saveCableBody
import com.example.viewmodel.saveCurrentReadings as saveCurrentReadingsBody
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** IDs of the assets in the seeded sample topology. */
internal val DEMO_ASSET_IDS: Set<String> by lazy {
    // Built with the workspace id "demo" and an empty list, then reduced to asset ids; the lazy
    // delegate runs this once, on first access.
    SampleTopologySeeder.buildSampleTopology("demo", emptyList()).assets.map { it.id }.toSet()
}

/** Time between two sweeps of the poll loop. */
private const val POLL_INTERVAL_MS = 15_000L

/**
 * One workspace's network, readings and edits. On creation the repository is opened and its
 * network mirrored into [uiState]; while the app is in the foreground (or the background
 * monitoring service runs) a poll loop sweeps the devices.
 */
class FiberOpsViewModel(
    internal val repository: FirestoreTopologyRepository,
    internal val credentialVault: DeviceCredentialVault,
    private val pollingEngine: DevicePollingEngine,
    private val workspaceId: String,
    private val currentUserId: String,
    private val liveIssueStore: LiveIssueStore,
    private val appContext: Context,
) : ViewModel() {

    /**
     * The only writable copy of screen state. Every change goes through update, so coroutines
     * writing different fields at the same time do not overwrite each other.
     */
    internal val _uiState = MutableStateFlow(FiberOpsUiState())
    val uiState: StateFlow<FiberOpsUiState> = _uiState.asStateFlow()

    val liveIssues: LiveIssueStore get() = liveIssueStore

    /**
     * Reads through to the repository's flow on each access rather than holding its own copy.
     */
    val localNetwork: StateFlow<PhoneNetwork?> get() = repository.network

    /**
     * Queried from FirebaseAuth on every read; it is empty when no user is signed in or the user
     * has no display name.
     */
    internal val currentUserDisplayName: String
        get() = FirebaseAuth.getInstance().currentUser?.displayName.orEmpty()

    /**
     * Last in, first out: pushUndo appends and undoLastEdit takes from the end. It lives only in
     * memory and is emptied by applyLoggedOutState.
     */
    private val undoStack = ArrayDeque<UndoAction>()
    /**
     * Serialises sweeps so the timed loop and triggerImmediatePoll never poll together, and each
     * sweep starts from the readings the previous one stored.
     */
    private val sweepMutex = Mutex()
    /**
     * Jobs of the long-lived collectors, kept so sign-out can cancel them; bootstrap and edit
     * coroutines are not added here.
     */
    private val listeners = mutableListOf<Job>()

    init {
        listeners += viewModelScope.launch { repository.network.collect(NetworkCollector(this@FiberOpsViewModel)) }
        listeners += viewModelScope.launch {
            // Pending edits for this workspace come from the local database and replace
            // pendingEdits on every emission.
            FiberOpsDatabase.getInstance(appContext).dao().observePendingEdits(workspaceId)
                .collect { edits -> _uiState.update { it.copy(pendingEdits = edits) } }
        }
        listeners += viewModelScope.launch {
            // The gate is true while the app is in the foreground or the service runs.
            // distinctUntilChanged stops unrelated state changes from restarting the loop.
            // collectLatest cancels the running loop, including its delay, whenever the gate
            // flips.
            _uiState.map { it.isPollingForeground }.distinctUntilChanged()
                .combine(BackgroundMonitoringService.running) { foreground, service -> foreground || service }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) {
                        // With both sources off, no sweep runs and the state shows the
                        // paused-background status until the gate turns on again.
                        _uiState.update { it.copy(connectivityState = MonitoringConnectivityState.PAUSED_BACKGROUND) }
                        return@collectLatest
                    }
                    while (true) {
                        // Suspends until bootstrapping has ended. This is checked on every pass,
                        // so a reset to bootstrapping also holds the loop.
                        _uiState.first { !it.isBootstrapping }
                        // Timed sweeps respect the engine's backoff; only explicit triggers bypass
                        // it.
                        runSweep(forceIgnoreBackoff = false)
                        // The delay starts after the sweep finishes, so the period is the sweep's
                        // duration plus 15 s.
                        delay(POLL_INTERVAL_MS)
                    }
                }
        }
        _uiState.update { it.copy(vaultedDeviceCount = credentialVault.storedDeviceCount()) }
        // Runs after the collectors are launched, so their jobs exist before the repository is
        // opened.
        bootstrapWorkspace()
    }

    /**
     * On success it shows the toast and clears any banner. On failure it shows the error's
     * message, or a fallback text when the message is null, and leaves the toast as it was.
     */
    internal fun reportSave(result: Result<Unit>, message: String) {
        result.onSuccess { _uiState.update { it.copy(toastMessage = message, errorBanner = null) } }
            .onFailure { error -> _uiState.update { it.copy(errorBanner = error.message ?: "Could not save the change.") } }
    }

    // Workspace

    fun bootstrapWorkspace() {
        viewModelScope.launch {
            repository.initialize().onFailure { error ->
                _uiState.update { it.copy(isBootstrapping = false, errorBanner = error.message ?: "Could not open the network.") }
            }
        }
    }

    // Polling

    private suspend fun runSweep(forceIgnoreBackoff: Boolean) = sweepMutex.withLock {
        // The snapshot is taken inside the lock, so it already includes the readings from any
        // sweep that just finished.
        val current = _uiState.value
        val startedAtMs = System.currentTimeMillis()
        // The engine gets the previous readings of each device kind, the focus and the simulator
        // settings, all from the same snapshot.
        val sweep = pollingEngine.pollSweep(
            assets = current.assets,
            connections = current.connections,
            subscribers = current.subscribers,
            focusedAssetId = current.focusedAssetId,
            simulatorMode = current.simulatorMode,
            scenario = current.simulatorScenario,
            previousRouters = current.routerReadings,
            previousOlts = current.oltReadings,
            previousSwitches = current.switchReadings,
            previousOnus = current.onuReadings,
            forceIgnoreBackoff = forceIgnoreBackoff,
        )
        val nowMs = System.currentTimeMillis()
        // Faults are derived from the state as it stands at update time together with the new
        // sweep, so assets changed during the sweep are taken into account.
        _uiState.update {
            it.copy(
                routerReadings = sweep.routerReadings,
                oltReadings = sweep.oltReadings,
                switchReadings = sweep.switchReadings,
                onuReadings = sweep.onuReadings,
                deviceReachability = sweep.deviceReachability,
                connectivityState = sweep.connectivityState,
                suspectedFaults = suspectedFaults(it, sweep),
                lastPollSweepMs = nowMs,
            )
        }
        // Re-read after the update so the issue store records exactly the faults that were stored;
        // start and end times bound this sweep.
        val state = _uiState.value
        liveIssueStore.record(state.assets, sweep, state.suspectedFaults, startedAtMs, nowMs)
    }

    fun triggerImmediatePoll() {
        // Waits on the mutex if a sweep is running and does not wait for bootstrapping to end.
        viewModelScope.launch { runSweep(forceIgnoreBackoff = true) }
    }

    fun testDeviceConnection(asset: NetworkAsset) {
        // The asset is marked as testing before the coroutine starts. If the same asset is tested
        // twice at once, the first test to finish removes the mark.
        _uiState.update { it.copy(testingAssetIds = it.testingAssetIds + asset.id) }
        viewModelScope.launch {
            val current = _uiState.value
            // Simulator settings are read when the coroutine runs, not when the call was made.
            val result = pollingEngine.testDeviceConnection(asset, current.simulatorMode, current.simulatorScenario)
            // The new result replaces any earlier result for the same asset id.
            _uiState.update {
                it.copy(
                    connectionTestResults = it.connectionTestResults + (asset.id to result),
                    testingAssetIds = it.testingAssetIds - asset.id,
                )
            }
        }
    }

    fun setSimulatorMode(enabled: Boolean) {
        _uiState.update { it.copy(simulatorMode = enabled) }
        // Forces a sweep so the readings reflect the new mode now rather than after the next 15 s
        // interval.
        triggerImmediatePoll()
    }

    fun selectSimulatorScenario(scenario: SimulatorScenario) {
        _uiState.update { it.copy(simulatorScenario = scenario) }
        triggerImmediatePoll()
    }

    fun setForegroundActive(active: Boolean) {
        _uiState.update { it.copy(isPollingForeground = active) }
    }

    // Device logins

    fun saveDeviceCredentials(credentials: DeviceCredentials) {
        credentialVault.saveCredentials(credentials)
        // The count is re-read from the vault after the write rather than incremented, so
        // overwriting a device's login does not inflate it.
        _uiState.update { it.copy(vaultedDeviceCount = credentialVault.storedDeviceCount()) }
    }

    fun getDeviceCredentials(deviceId: String): DeviceCredentials? = credentialVault.getCredentials(deviceId)

    fun hasDeviceCredentials(deviceId: String): Boolean = credentialVault.hasCredentials(deviceId)

    suspend fun discoverPonOnus(pon: ServingPon, knownIndexes: Set<String>): List<DiscoveredPonOnu> =
        pollingEngine.discoverPonOnus(pon, knownIndexes)

    // Assets

    suspend fun addMonitorDevice(asset: NetworkAsset): Result<NetworkAsset> {
        // A blank id gets "asset_" plus a random UUID; a non-blank id is kept. The returned asset
        // is the one with the final id, and only on success.
        val created = asset.copy(id = asset.id.ifBlank { "asset_${UUID.randomUUID()}" })
        return repository.upsertAsset(created, isNew = true).map { created }
    }

    fun saveAsset(asset: NetworkAsset, isNew: Boolean) {
        // Fire-and-forget; the imported saveAsset body runs in viewModelScope and this call
        // returns at once.
        viewModelScope.launch { saveAssetBody(asset, isNew) }
    }

    /** Saves a moved asset (map pin or diagram node); the move can be undone. */
    fun updateAsset(asset: NetworkAsset) {
        // The stored copy from before the move is pushed, so undo restores the old position. An
        // asset missing from the state is still saved but cannot be undone. The entry is pushed
        // even if the save later fails.
        _uiState.value.assets.find { it.id == asset.id }?.let { pushUndo(UndoAction.MoveAsset(it)) }
        saveAsset(asset, isNew = false)
    }

    /**
     * Same save as updateAsset but without an undo entry.
     */
    fun editAsset(asset: NetworkAsset) = saveAsset(asset, isNew = false)

    fun setFocusedAsset(asset: NetworkAsset?) {
        _uiState.update { it.copy(focusedAssetId = asset?.id) }
    }

    fun selectAsset(asset: NetworkAsset) = setFocusedAsset(asset)

    fun duplicateFocusedAsset() {
        val current = _uiState.value
        val focused = current.assets.find { it.id == current.focusedAssetId } ?: return
        // The copy keeps every field except a blank id and the name, for example "OLT-1" becomes
        // "OLT-1 copy", and is saved as new.
        saveAsset(focused.copy(id = "", name = "${focused.name} copy"), isNew = true)
    }

    fun deleteFocusedAsset() {
        // No-op when nothing is focused. Focus is cleared before the delete starts, whatever its
        // outcome.
        val id = _uiState.value.focusedAssetId ?: return
        _uiState.update { it.copy(focusedAssetId = null) }
        deleteAsset(id)
    }

    fun deleteAsset(assetId: String) {
        viewModelScope.launch {
            val result = repository.deleteAsset(assetId)
            // Stored logins are removed only after the repository delete succeeds; the vault count
            // comes from that removal's return value.
            if (result.isSuccess) {
                val count = deleteAssetCredentials(assetId)
                _uiState.update { it.copy(vaultedDeviceCount = count) }
            }
            reportSave(result, "Device deleted")
        }
    }

    // Cables, subscribers, core edits, guided setup

    fun saveCable(cable: FiberCable, isNew: Boolean) {
        // Only edits to a cable already in the state record its prior version for undo; new cables
        // push nothing.
        if (!isNew) _uiState.value.cables.find { it.id == cable.id }?.let { pushUndo(UndoAction.UpdatedCableRoute(it)) }
        viewModelScope.launch { saveCableBody(cable, isNew) }
    }

    fun saveSubscriber(record: SubscriberRecord) {
        viewModelScope.launch {
            // Existence is decided by id in the current state. New records go through
            // addSubscriber, with a null service label or plan passed as an empty string.
            if (_uiState.value.subscribers.any { it.id == record.id }) {
                reportSave(repository.updateSubscriber(record), "Subscriber ${record.customerRef} saved")
            } else {
                addSubscriber(
                    record.customerRef,
                    record.serviceLabel.orEmpty(),
                    record.onuAssetId,
                    record.pppoeUsername,
                    record.planTier.orEmpty(),
                )
            }
        }
    }

    fun deleteSubscriber(subscriberId: String) {
        viewModelScope.launch { reportSave(repository.deleteSubscriber(subscriberId), "Subscriber deleted") }
    }

    suspend fun editCore(edit: CoreTerminationEdit): Result<Unit> = repository.editCore(edit)

    suspend fun saveGuidedTopology(topology: GuidedTopology): Result<Unit> = repository.saveGuidedTopology(topology)

    // Trace

    fun traceUpstreamFromAsset(asset: NetworkAsset) {
        val current = _uiState.value
        // Ids of the shared assets of suspected faults are passed so the trace can mark them. The
        // trace replaces any previous one.
        val trace = TopologyTraceEngine.traceUpstream(
            asset, current.assets, current.cables, current.connections, current.subscribers,
            current.suspectedFaults.map { it.sharedAsset.id }.toSet(),
        )
        _uiState.update { it.copy(activeTrace = trace) }
    }

    fun traceDownstreamFromAsset(asset: NetworkAsset, portLabel: String? = null) {
        val current = _uiState.value
        // A null portLabel, the default, leaves the downstream trace unrestricted by port.
        val trace = TopologyTraceEngine.traceDownstream(
            asset, portLabel, current.assets, current.cables, current.connections, current.subscribers,
            current.suspectedFaults.map { it.sharedAsset.id }.toSet(),
        )
        _uiState.update { it.copy(activeTrace = trace) }
    }

    // Connections and undo

    fun validateProposedConnection(
        fromAsset: NetworkAsset,
        fromPort: String,
        toAsset: NetworkAsset,
        toPort: String,
        cable: FiberCable?,
        fiberCoreNumber: Int,
    ): ConnectionValidationResult = TopologyTraceEngine.validateConnection(
        fromAsset, fromPort, toAsset, toPort, cable, fiberCoreNumber, _uiState.value.connections,
    )

    /**
     * When validation fails, the result is returned before anything is pushed or saved.
     */
    fun createValidatedConnection(
        fromAsset: NetworkAsset,
        fromPort: String,
        toAsset: NetworkAsset,
        toPort: String,
        cable: FiberCable?,
        fiberCoreNumber: Int,
        connectionType: ConnectionType,
        spliceLossDb: Double?,
    ): ConnectionValidationResult {
        val validation = validateProposedConnection(fromAsset, fromPort, toAsset, toPort, cable, fiberCoreNumber)
        if (!validation.isValid) return validation
        // The colour is looked up only when a cable is given; the core number is widened to Long.
        val connection = PortConnection(
            id = "conn_${UUID.randomUUID()}",
            popId = fromAsset.popId,
            fromAssetId = fromAsset.id,
            fromPort = fromPort,
            toAssetId = toAsset.id,
            toPort = toPort,
            cableId = cable?.id,
            fiberCoreNumber = fiberCoreNumber.toLong(),
            fiberColor = cable?.let { Tia598FiberColors.colorNameForCore(fiberCoreNumber) },
            connectionType = connectionType.name,
            spliceLossDb = spliceLossDb,
        )
        // The undo entry is pushed before the save completes and stays even if the save fails.
        pushUndo(UndoAction.CreatedConnection(connection.id))
        viewModelScope.launch { reportSave(repository.upsertConnection(connection), "Link created") }
        return validation
    }

    fun deleteConnection(connection: PortConnection) {
        // The whole connection is kept so undo has everything needed to recreate it.
        pushUndo(UndoAction.DeletedConnection(connection))
        viewModelScope.launch { reportSave(repository.deleteConnection(connection.id), "Link deleted") }
    }

    private fun pushUndo(action: UndoAction) {
        undoStack.addLast(action)
        _uiState.update { it.copy(undoDepth = undoStack.size) }
    }

    fun undoLastEdit() {
        // No-op on an empty stack. undoDepth is updated before the revert runs.
        val action = undoStack.removeLastOrNull() ?: return
        _uiState.update { it.copy(undoDepth = undoStack.size) }
        viewModelScope.launch { revertEdit(action) }
    }

    // Demo network, readings, report

    fun loadDemoNetwork() {
        viewModelScope.launch { reportSave(repository.loadDemoNetwork(), "Demo network loaded") }
    }

    fun removeDemoNetwork() {
        viewModelScope.launch { reportSave(repository.removeDemoNetwork(), "Demo network removed") }
    }

    fun saveCurrentReadings() {
        viewModelScope.launch { saveCurrentReadingsBody() }
    }

    /** The devices and subscribers in the state with their last known status, as CSV text. */
    fun generateCsvReport(): String {
        val state = _uiState.value
        // Every cell is quoted and inner quotes are doubled, for example 12" rack becomes "12""
        // rack".
        fun cell(value: String) = "\"" + value.replace("\"", "\"\"") + "\""
        val rows = state.assets.map { asset ->
            val status = when (state.deviceReachability[asset.id]) {
                true -> "reachable"
                false -> "unreachable"
                null -> ""
            }
            listOf("device", asset.id, asset.name, asset.assetType, status)
        } + state.subscriberStatuses.map { status ->
            val onu = status.onuReading?.let { if (it.online) "ONU online" else "ONU offline" }.orEmpty()
            val pppoe = if (status.pppoeSession != null) "PPPoE online" else ""
            listOf("subscriber", status.subscriber.id, status.subscriber.customerRef, status.subscriber.pppoeUsername,
                listOf(onu, pppoe).filter { it.isNotEmpty() }.joinToString(" / "))
        }
        // The header comes first, then device rows, then subscriber rows, joined by newlines with
        // no trailing newline.
        return (listOf(listOf("kind", "id", "name", "detail", "status")) + rows)
            .joinToString("\n") { row -> row.joinToString(",") { cell(it) } }
    }

    // Backup

    fun exportBackup(): Pair<Long, ByteArray> = repository.exportBackup()

    fun inspectBackup(bytes: ByteArray): PhoneNetwork = repository.inspectBackup(bytes)

    suspend fun restoreBackup(backup: PhoneNetwork): Result<Unit> = repository.restoreBackup(backup)

    /**
     * Returns the Job so the caller can wait for the restore and its message.
     */
    fun replaceNetworkFromBackup(backup: PhoneNetwork): Job =
        viewModelScope.launch { reportSave(restoreBackup(backup), "Network restored") }

    // Messages

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun dismissErrorBanner() {
        _uiState.update { it.copy(errorBanner = null) }
    }

    // Sign-out

    fun setAuthUiErrorMessage(message: String?) {
        _uiState.update { it.copy(errorBanner = message) }
    }

    fun stopAllListenersForSignOut() {
        // Cancels the three tracked collectors, the poll loop included; edits already running and
        // the bootstrap coroutine continue.
        listeners.forEach { it.cancel() }
        listeners.clear()
    }

    fun applyLoggedOutState() {
        stopAllListenersForSignOut()
        undoStack.clear()
        // A fresh default state with bootstrapping and foreground both off. With the collectors
        // cancelled, nothing repopulates it.
        _uiState.value = FiberOpsUiState(isBootstrapping = false, isPollingForeground = false)
    }
}
