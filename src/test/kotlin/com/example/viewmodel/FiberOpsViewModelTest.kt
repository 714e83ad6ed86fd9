/*
 * Builds FiberOpsViewModel through a viewModelFactory with the application in CreationExtras. Its
 * repository, credential vault, polling engine and live-issue store are all scoped to the fixed
 * uid. setUp sets Main to an UnconfinedTestDispatcher before the model exists and returns only
 * once bootstrapping has ended. Most tests call a view-model method and then block in await until
 * uiState emits a matching state, for up to 10 seconds. tearDown clears the store and joins the
 * view-model job before resetting Main, so its work ends with the test.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.FiberOpsDatabase
import com.example.data.local.PendingEditEntity
import com.example.data.remote.FirestoreTopologyRepository
import com.example.model.ConnectionType
import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.model.OnuReading
import com.example.model.ReadingSource
import com.example.model.SyncState
import com.example.model.TraceDirection
import com.example.security.DeviceCredentialVault
import com.example.standin.AndroidKeyStoreStandIn
import com.example.security.DeviceCredentials
import com.example.telemetry.DevicePollingEngine
import com.example.telemetry.LiveIssueKind
import com.example.telemetry.LiveIssueStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model as the shell creates it, for a stand-in signed-in user. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FiberOpsViewModelTest {

    /**
     * Serves as workspace id, current user id and view model key alike, so the workspace owner
     * must equal it.
     */
    private val uid = "stand-in-user-7f3a"
    /**
     * Holds the view model; clearing it in tearDown cancels viewModelScope.
     */
    private val store = ViewModelStore()
    private lateinit var app: Application
    private lateinit var vm: FiberOpsViewModel

    @Before
    fun setUp() {
        // Installed before the factory builds DeviceCredentialVault.
        AndroidKeyStoreStandIn.install()
        // Set before the view model is created, so viewModelScope work runs on the unconfined
        // dispatcher.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        app = ApplicationProvider.getApplicationContext()
        val factory = viewModelFactory {
            initializer {
                // The application comes from the extras built below; checkNotNull fails creation
                // if they lack it.
                val appContext = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                // One vault instance goes to both the view model and the polling engine.
                val credentialVault = DeviceCredentialVault(appContext)
                FiberOpsViewModel(
                    repository = FirestoreTopologyRepository(appContext, uid),
                    credentialVault = credentialVault,
                    pollingEngine = DevicePollingEngine(credentialVault),
                    workspaceId = uid,
                    currentUserId = uid,
                    liveIssueStore = LiveIssueStore(appContext, uid),
                    appContext = appContext,
                )
            }
        }
        val extras = MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, app) }
        // Created in store under key uid.
        vm = ViewModelProvider.create(store, factory, extras)[uid, FiberOpsViewModel::class]
        // Every test starts after bootstrapping has finished.
        await { !it.isBootstrapping }
    }

    @After
    fun tearDown() {
        // A sweep may still be posting notifications after its issues showed: let it end first.
        val scope = vm.viewModelScope.coroutineContext.job
        store.clear()
        runBlocking { withTimeout(10_000) { scope.join() } }
        Dispatchers.resetMain()
    }

    private fun await(condition: (FiberOpsUiState) -> Boolean): FiberOpsUiState =
        runBlocking { withTimeout(10_000) { vm.uiState.first(condition) } }

    private fun loadDemo(): FiberOpsUiState {
        vm.loadDemoNetwork()
        return await { it.demoNetworkLoaded }
    }

    private fun asset(state: FiberOpsUiState, id: String): NetworkAsset = state.assets.first { it.id == id }

    @Test
    fun newAccountGetsWorkspaceAndMainSite() {
        // A fresh account's bootstrap gives a workspace owned by uid, exactly one site, pop_main,
        // and no error banner.
        val state = vm.uiState.value
        assertEquals(uid, state.workspace?.ownerId)
        assertEquals(listOf("pop_main"), state.pops.map { it.id })
        assertNull(state.errorBanner)
    }

    @Test
    fun deviceIsSavedMovedDuplicatedAndDeleted() {
        vm.saveAsset(NetworkAsset(name = "OLT-A", assetType = "OLT"), isNew = true)
        // single holds because nothing exists before the save; the OLT, saved with no popId, lands
        // in pop_main.
        val saved = await { s -> s.assets.any { it.name == "OLT-A" } }.assets.single()
        assertEquals("pop_main", saved.popId)

        vm.updateAsset(saved.copy(diagramX = 321.0))
        await { s -> s.assets.single().diagramX == 321.0 }

        vm.setFocusedAsset(saved)
        // Duplicating acts on the focused asset, so focus is set first; the copy must get a new
        // id, giving two distinct ids.
        vm.duplicateFocusedAsset()
        assertEquals(2, await { it.assets.size == 2 }.assets.map { it.id }.toSet().size)

        // Deletes the asset still in focus, the original, and clears focusedAssetId.
        vm.deleteFocusedAsset()
        val left = await { it.assets.size == 1 }
        assertFalse(left.assets.any { it.id == saved.id })
        assertNull(left.focusedAssetId)
    }

    @Test
    fun validatedLinkIsCreatedAndInvalidOneRefused() {
        vm.saveAsset(NetworkAsset(id = "olt_a", name = "OLT-A", assetType = "OLT"), isNew = true)
        vm.saveAsset(NetworkAsset(id = "spl_a", name = "SPL-A", assetType = "SPLITTER"), isNew = true)
        val state = await { it.assets.size == 2 }
        val olt = asset(state, "olt_a")
        val splitter = asset(state, "spl_a")

        // Linking to the splitter's OUT-1 is refused, and the refusal adds nothing to the undo
        // stack.
        val refused = vm.createValidatedConnection(olt, "PON 0/1", splitter, "OUT-1", null, 0, ConnectionType.PATCH, null)
        assertFalse(refused.isValid)
        assertEquals(0, vm.uiState.value.undoDepth)

        // Linking into IN validates; errorMessage serves as the assertion message, so a refusal
        // explains itself.
        val accepted = vm.createValidatedConnection(olt, "PON 0/1", splitter, "IN", null, 0, ConnectionType.PATCH, null)
        assertTrue(accepted.errorMessage, accepted.isValid)
        val linked = await { it.connections.isNotEmpty() }.connections.single()
        // The link keeps its endpoints in the order given: from the OLT's PON 0/1 to the
        // splitter's IN.
        assertEquals(listOf("olt_a", "PON 0/1", "spl_a", "IN"), listOf(linked.fromAssetId, linked.fromPort, linked.toAssetId, linked.toPort))
        assertEquals(1, vm.uiState.value.undoDepth)
    }

    @Test
    fun undoRevertsLastEdit() {
        val state = loadDemo()
        val onu = asset(state, "asset_onu_01")
        // A move and a deletion give an undo depth of 2; undo reverts them last first.
        vm.updateAsset(onu.copy(diagramX = onu.diagramX + 500))
        await { asset(it, onu.id).diagramX == onu.diagramX + 500 }
        vm.deleteConnection(state.connections.first())
        await { it.connections.size == state.connections.size - 1 }
        assertEquals(2, vm.uiState.value.undoDepth)

        vm.undoLastEdit()
        // The first undo restores the deleted connection, the second the ONU's position, leaving
        // depth 0.
        await { it.connections.size == state.connections.size }
        vm.undoLastEdit()
        val reverted = await { asset(it, onu.id).diagramX == onu.diagramX }
        assertEquals(0, reverted.undoDepth)
        assertEquals("Reverted last edit", reverted.toastMessage)
    }

    @Test
    fun tracesFillActiveTrace() {
        val state = loadDemo()
        // activeTrace is read straight from value without await, so the trace must be set by the
        // time the call returns.
        vm.traceUpstreamFromAsset(asset(state, "asset_onu_01"))
        val up = vm.uiState.value.activeTrace
        assertEquals(TraceDirection.UPSTREAM_TO_OLT, up?.direction)
        assertTrue(up!!.hops.isNotEmpty())

        // A second trace replaces the first; downstream from a splitter it must reach ONUs.
        vm.traceDownstreamFromAsset(asset(state, "asset_spl_04"))
        val down = vm.uiState.value.activeTrace
        assertEquals(TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS, down?.direction)
        assertTrue(down!!.downstreamOnus.isNotEmpty())
    }

    @Test
    fun demoNetworkLoadsAndGoes() {
        val loaded = loadDemo()
        assertTrue(loaded.subscribers.isNotEmpty())
        // No demo asset has a management address, so live polling has nowhere to connect.
        assertTrue(loaded.assets.none { it.managementAddress != null })

        vm.removeDemoNetwork()
        val removed = await { !it.demoNetworkLoaded }
        assertTrue(removed.assets.isEmpty() && removed.subscribers.isEmpty())
    }

    @Test
    fun csvReportListsDevicesAndSubscribers() {
        val state = loadDemo()
        val lines = vm.generateCsvReport().lines()
        // A header row, then one line per asset and per subscriber, every field quoted.
        assertEquals("\"kind\",\"id\",\"name\",\"detail\",\"status\"", lines.first())
        // For example, 12 assets and 8 subscribers would give 1 + 12 + 8 = 21 lines.
        assertEquals(1 + state.assets.size + state.subscribers.size, lines.size)
        assertTrue(lines.any { it.startsWith("\"subscriber\",\"sub_4091\"") })
    }

    @Test
    fun currentReadingsAreSavedAsSnapshots() {
        loadDemo()
        val reading = OnuReading(
            onuAssetId = "asset_onu_02", serialNumber = "HWTC0002", oltAssetId = "asset_olt_north",
            ponPort = "PON 0/1", online = true, observedAtMs = 1_700_000_000_000L, source = ReadingSource.LIVE_LAN,
            rxOpticalDbm = MetricValue.Available(-19.5),
        )
        // No poll runs, so the reading is written straight into the internal state flow.
        vm._uiState.update { it.copy(onuReadings = mapOf(reading.onuAssetId to reading)) }

        // Online and an rx power of -19.5 dBm carry over into the snapshot, and the local network
        // gains exactly one snapshot, for asset_onu_02.
        vm.saveCurrentReadings()
        val snapshot = await { it.sharedSnapshots.isNotEmpty() }.sharedSnapshots.getValue("asset_onu_02")
        assertTrue(snapshot.onuOnline)
        assertEquals(-19.5, snapshot.rxPowerDbm!!, 0.0)
        assertEquals(listOf("asset_onu_02"), vm.localNetwork.value!!.snapshots.map { it.targetId })
    }

    @Test
    fun deviceLoginsAreKeptAndGoWithTheDevice() {
        val state = loadDemo()
        val olt = asset(state, "asset_olt_north")
        val login = DeviceCredentials(deviceId = olt.id, username = "noc", password = "s3cret", snmpCommunity = "field")
        vm.saveDeviceCredentials(login)
        assertTrue(vm.hasDeviceCredentials(olt.id))
        assertEquals(login, vm.getDeviceCredentials(olt.id))
        // The vault now holds logins for one device.
        assertEquals(1, vm.uiState.value.vaultedDeviceCount)

        // Deleting the device also removes its stored login and lowers the vaulted count to 0.
        vm.deleteAsset(olt.id)
        await { it.vaultedDeviceCount == 0 && it.assets.none { a -> a.id == olt.id } }
        assertFalse(vm.hasDeviceCredentials(olt.id))
    }

    @Test
    fun simulatorPollFillsReadingsAndLivePollsOpenIssues() {
        loadDemo()
        // The test starts no poll itself; lastPollSweepMs above 0 marks a finished sweep, and
        // every ONU reading must come from LAB_SIMULATOR.
        vm.setSimulatorMode(true)
        val polled = await { it.lastPollSweepMs > 0 && it.onuReadings.isNotEmpty() }
        assertTrue(polled.routerReadings.isNotEmpty() && polled.oltReadings.isNotEmpty())
        assertTrue(polled.onuReadings.values.all { it.source == ReadingSource.LAB_SIMULATOR })

        // A router with a management address but no stored login gives no answer; two live sweeps
        // confirm it unreachable.
        val router = asset(polled, "asset_mtk_core").copy(managementAddress = "127.0.0.1", connectionMethod = "ROUTEROS_API")
        vm.editAsset(router)
        await { asset(it, router.id).managementAddress == "127.0.0.1" }
        vm.setSimulatorMode(false)
        vm.triggerImmediatePoll()
        // Waits on the issue flow for an issue still open, with resolvedAtMs null.
        val issues = runBlocking { withTimeout(10_000) { vm.liveIssues.issues.first { it.any { issue -> issue.resolvedAtMs == null } } } }
        assertTrue(issues.any { it.kind == LiveIssueKind.DEVICE_UNREACHABLE && it.assetId == router.id })
        // deviceReachability must hold false for the router, not merely lack the key.
        assertEquals(false, vm.uiState.value.deviceReachability[router.id])
    }

    @Test
    fun syncStateIsReadFromPendingEdits() {
        assertEquals(SyncState.SYNCED, vm.uiState.value.overallSyncState)
        // A pending edit with status NEEDS_ATTENTION is what moves the overall state from SYNCED.
        val edit = PendingEditEntity(
            "edit-1", uid, "ASSET", "olt_a", "OLT-A", "UPDATE", "{}", "Renamed", 1L, "NEEDS_ATTENTION", "Changed elsewhere", 2L, 1L,
        )
        // Written through the dao, not the view model, so the state must follow the database.
        runBlocking { FiberOpsDatabase.getInstance(app).dao().upsertPendingEdit(edit) }
        assertEquals(SyncState.NEEDS_ATTENTION, await { it.pendingEdits.isNotEmpty() }.overallSyncState)
    }

    @Test
    fun backupIsExportedAndRestored() {
        loadDemo()
        // exportBackup returns a revision and the backup bytes; with the demo loaded the revision
        // is above 0.
        val (revision, bytes) = vm.exportBackup()
        assertTrue(revision > 0)
        vm.removeDemoNetwork()
        await { it.assets.isEmpty() }
        // The revision after removal, which the restore must move past by one.
        val current = vm.localNetwork.value!!.revision

        val backup = vm.inspectBackup(bytes)
        // join waits for the replace to finish before the state is read.
        runBlocking { vm.replaceNetworkFromBackup(backup).join() }
        val restored = await { it.demoNetworkLoaded }
        assertEquals(backup.assets, restored.assets)
        assertEquals(backup.subscribers, restored.subscribers)
        // The older backup's revision does not take the stored one back: it moves past both.
        assertEquals(current + 1, vm.localNetwork.value!!.revision)
    }
}
