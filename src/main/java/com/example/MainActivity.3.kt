package com.example

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Schema
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.remote.FirestoreTopologyRepository
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.model.ReadingSource
import com.example.security.DeviceCredentialVault
import com.example.telemetry.BackgroundMonitoringService
import com.example.telemetry.DevicePollingEngine
import com.example.telemetry.LiveIssueLink
import com.example.telemetry.LiveIssueStore
import com.example.ui.screens.DesignerModeDialog
import com.example.ui.screens.DriveBackupHost
import com.example.ui.screens.GuidedBranchSetup
import com.example.ui.screens.GuidedCoreSetup
import com.example.ui.theme.LightPrimary
import com.example.ui.theme.LightSurface
import com.example.ui.theme.LightTextMuted
import com.example.viewmodel.FiberOpsViewModel
import com.example.viewmodel.monitorPppoeUsers
import kotlinx.coroutines.launch

@Composable
private fun AuthenticatedFiberOpsShell(
    workspaceId: String,
    currentUserId: String,
    appVersion: String,
    isOnline: Boolean,
    onPollingChanged: (Boolean) -> Unit,
    issueLink: LiveIssueLink?,
    onIssueLinkHandled: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // The ViewModel is keyed by workspaceId. A different workspace gets its own instance with its
    // own repository, vault, engine and issue store. The initializer runs only when no ViewModel
    // exists yet for that key.
    val viewModel: FiberOpsViewModel = viewModel(
        key = workspaceId,
        factory = viewModelFactory {
            initializer {
                // checkNotNull fails fast if the creation extras lack the application. The
                // application context, not the activity, is handed to every dependency.
                val appContext: Context = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                val repository = FirestoreTopologyRepository(appContext, workspaceId)
                val credentialVault = DeviceCredentialVault(appContext)
                // The polling engine and the ViewModel share this one vault instance.
                val engine = DevicePollingEngine(credentialVault)
                FiberOpsViewModel(
                    repository = repository,
                    credentialVault = credentialVault,
                    pollingEngine = engine,
                    workspaceId = workspaceId,
                    currentUserId = currentUserId,
                    liveIssueStore = LiveIssueStore(appContext, workspaceId),
                    appContext = appContext
                )
            }
        }
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val liveIssues by viewModel.liveIssues.issues.collectAsStateWithLifecycle()
    // Plain remember, unlike the rememberSaveable states below, so the tab resets to MONITOR after
    // recreation. The selected asset, focused port and show-all flag survive.
    var selectedTab by remember { mutableStateOf(FiberTab.MONITOR) }
    val selectedAssetIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val focusedPortState = rememberSaveable { mutableStateOf<String?>(null) }
    val showAllPorts = rememberSaveable { mutableStateOf(false) }
    // Open the asset and port named by an incoming live-issue link.
    LaunchedEffect(issueLink) {
        val link = issueLink ?: return@LaunchedEffect
        // A link for another workspace is ignored and onIssueLinkHandled is not called, so it
        // stays pending with the caller. The effect only reruns when issueLink itself changes.
        if (link.workspaceId != workspaceId) return@LaunchedEffect
        selectedTab = FiberTab.MONITOR
        selectedAssetIdState.value = link.assetId
        focusedPortState.value = link.portName
        onIssueLinkHandled()
    }
    // Keyed on selectedTab, so switching tabs makes the FAB visible again and restarts the drag
    // distance.
    val showFab = remember(selectedTab) { mutableStateOf(true) }
    val scrollDragDistance = remember(selectedTab) { ScrollDragDistance() }
    // Hide the device-studio FAB while content scrolls down and restore it on scroll-up.
    val fabScrollConnection = remember(selectedTab) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val dy = available.y
                // Negative dy is content scrolling down. A dead band of 4 px either way leaves
                // visibility unchanged for small jitter.
                if (dy < -4f) showFab.value = false
                else if (dy > 4f) showFab.value = true
                // Every delta accumulates, including those inside the dead band. Only
                // onToggleTabBar resets it.
                scrollDragDistance.distance += dy
                // Returning Offset.Zero consumes nothing, so the child still receives the full
                // scroll.
                return Offset.Zero
            }
        }
    }
    var showStudio by remember { mutableStateOf(false) }
    val onOpenStudio: () -> Unit = { showStudio = true }
    val onCloseStudio: () -> Unit = { showStudio = false }
    DriveBackupHost(
        workspaceId = workspaceId,
        viewModel = viewModel,
        studioOpen = showStudio,
        onCloseStudio = onCloseStudio,
        pollingActive = uiState.isPollingForeground
    )
    val snackbarHostState = remember { SnackbarHostState() }
    val designPrefs = remember(context) { context.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE) }
    // The choice is stored per workspace. Null means none was ever made, which opens
    // DesignerModeDialog below.
    var designMode by remember(workspaceId) { mutableStateOf(designPrefs.getString(workspaceId, null)) }
    var showModeDialog by remember(workspaceId) { mutableStateOf(false) }
    var showCoreSetup by remember(workspaceId) { mutableStateOf(false) }
    var sectorPlayAsset by remember(workspaceId) { mutableStateOf<NetworkAsset?>(null) }
    // Nothing design-related shows until the workspace has loaded and the role can edit topology.
    val canDesign = uiState.workspace != null && uiState.currentUserRole.canEditTopology()
    if (canDesign && (showModeDialog || designMode == null)) {
        // Dismissing stores "free", so the dialog does not come back for this workspace unless
        // showModeDialog is set again.
        DesignerModeDialog(
            onDismiss = {
                designPrefs.edit().putString(workspaceId, "free").apply()
                designMode = "free"
                showModeDialog = false
            },
            onChoose = { mode ->
                designPrefs.edit().putString(workspaceId, mode).apply()
                designMode = mode
                showModeDialog = false
                selectedTab = FiberTab.DIAGRAM
                // Guided mode with no managed core equipment (other than ONUs) yet starts the
                // core setup; every other case goes straight to the diagram.
                showCoreSetup = mode == "guided" && uiState.assets.none { it.parsedType.isManagedEquipment() && it.parsedType != AssetType.ONU }
            }
        )
    }
    if (canDesign && showCoreSetup) {
        GuidedCoreSetup(
            workspaceId = uiState.pops.firstOrNull()?.id ?: "pop_main",
            assets = uiState.assets,
            connections = uiState.connections,
            onDismiss = { showCoreSetup = false },
            onAddAsset = viewModel::selectAsset,
            onOpenDiagram = {
                showCoreSetup = false
                selectedTab = FiberTab.DIAGRAM
            },
            onWireTo = viewModel::selectMode
        )
    }
    // Branch setup for the asset picked for sector play.
    if (canDesign) {
        sectorPlayAsset?.let { playAsset ->
            val liveLanSource = ReadingSource.LIVE_LAN
            // Per-port link state from the asset's live LAN reading: router, then switch, then OLT.
            val livePortStates =
                uiState.routerReadings[playAsset.id]?.takeIf { it.source == liveLanSource }?.interfaces
                    ?.associate { it.name to it.running }
                    ?: uiState.switchReadings[playAsset.id]?.takeIf { it.source == liveLanSource }?.ports
                        ?.associate { it.portName to it.linkUp }
                    ?: uiState.oltReadings[playAsset.id]?.takeIf { it.source == liveLanSource }?.ponPorts
                        ?.mapNotNull { metric -> metric.operUp?.let { metric.portName to it } }?.toMap()
                    ?: emptyMap()
            // This is recomputed only when router readings or assets change, even though
            // monitorPppoeUsers receives the whole uiState.
            val pppoeUsers = remember(uiState.routerReadings, uiState.assets) { monitorPppoeUsers(uiState) }
            GuidedBranchSetup(
                asset = playAsset,
                assets = uiState.assets,
                connections = uiState.connections,
                onDismiss = { sectorPlayAsset = null },
                onAddAsset = viewModel::addAssetAfter,
                livePortStates = livePortStates,
                onConnectPorts = viewModel::connectPorts,
                pppoeUsersFor = { servingPon, onus -> uiState.pppoeUsersFor(servingPon, onus, pppoeUsers) }
            )
        }
    }
    val isSubScreen = selectedAssetIdState.value != null || selectedTab != FiberTab.MONITOR
    BackHandler(enabled = isSubScreen) {
        // The first Back clears the focused asset and returns to the all-ports view. A later Back
        // returns to the monitor tab.
        if (selectedAssetIdState.value != null) {
            selectedAssetIdState.value = null
            showAllPorts.value = true
        } else {
            selectedTab = FiberTab.MONITOR
        }
    }
    // While background monitoring runs, Back on the monitor dashboard with nothing selected
    // sends the app to the background instead of closing it.
    val backgroundMonitoring by BackgroundMonitoringService.running.collectAsStateWithLifecycle()
    // This handler is declared after the one above, but the two never compete: this one needs no
    // selected asset and the MONITOR tab, which is exactly when isSubScreen is false.
    BackHandler(enabled = backgroundMonitoring && selectedAssetIdState.value == null && selectedTab == FiberTab.MONITOR) {
        (context as? Activity)?.moveTaskToBack(true)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setForegroundActive(true)
                Lifecycle.Event.ON_STOP -> viewModel.setForegroundActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This sets the flag from the current state straight away instead of waiting for event
        // delivery.
        viewModel.setForegroundActive(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving the composition, including a switch to another workspace key, always marks
            // the ViewModel as not in the foreground.
            viewModel.setForegroundActive(false)
        }
    }

    LaunchedEffect(uiState.toastMessage) {
        val toast = uiState.toastMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so onToastShown runs
        // only afterwards. If a new message arrives meanwhile, the effect restarts and the earlier
        // message is replaced without its own onToastShown call.
        snackbarHostState.showSnackbar(toast)
        viewModel.onToastShown()
    }

    LaunchedEffect(uiState.errorBanner) {
        val banner = uiState.errorBanner ?: return@LaunchedEffect
        // The banner stays in state until it has been shown, then it is dismissed. It uses the
        // same host and queue as toasts.
        snackbarHostState.showSnackbar(banner)
        viewModel.dismissErrorBanner()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val useNav = maxWidth < 840.dp
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            snackbarHost = { SnackbarHost(snackbarHostState) },
            topBar = {
                val asset = uiState.assets.find { it.id == selectedAssetIdState.value }
                TopBar(
                    uiState = uiState,
                    onShowAllBack = {
                        selectedAssetIdState.value = null
                        showAllPorts.value = true
                    },
                    appVersion = appVersion,
                    isFocusView = asset != null,
                    focusAssetName = asset?.name ?: ""
                )
            },
            bottomBar = {
                if (!isSubScreen && !useNav) {
                    NavigationBar(
                        containerColor = LightSurface,
                        tonalElevation = 0.dp
                    ) {
                        // Both when blocks are exhaustive over FiberTab, so a new tab does not
                        // compile until it has an icon and a label.
                        FiberTab.values().forEach { tab ->
                            val selected = selectedTab == tab
                            val icon = when (tab) {
                                FiberTab.MONITOR -> Icons.Default.Visibility
                                FiberTab.DIAGRAM -> Icons.Default.Schema
                                FiberTab.MAP -> Icons.Default.Map
                            }
                            val label = when (tab) {
                                FiberTab.MONITOR -> "Monitor"
                                FiberTab.DIAGRAM -> "Diagram"
                                FiberTab.MAP -> "Map"
                            }
                            NavigationBarItem(
                                selected = selected,
                                onClick = { selectedTab = tab },
                                icon = { Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp)) },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            },
            floatingActionButton = {
                if (!isSubScreen && selectedAssetIdState.value == null) {
                    if (!uiState.currentUserRole.canEditTopology()) {
                        // Users who cannot edit topology get a non-clickable badge instead of the
                        // studio FAB. The semantics text is what screen readers announce.
                        Surface(
                            color = LightSurface,
                            contentColor = LightTextMuted,
                            shape = MaterialTheme.shapes.extraLarge,
                            shadowElevation = 2.dp,
                            modifier = Modifier.semantics {
                                contentDescription = "Read-only access. Contact your administrator."
                            }
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Lock, null, Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Read-only", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                            }
                        }
                    } else {
                        // Collapse to a compact icon FAB as the content scrolls.
                        AnimatedVisibility(
                            visible = showFab.value,
                            enter = scaleIn(),
                            exit = scaleOut()
                        ) {
                            FloatingActionButton(
                                onClick = onOpenStudio,
                                containerColor = LightPrimary,
                                contentColor = androidx.compose.ui.graphics.Color.White
                            ) {
                                Icon(Icons.Default.Build, contentDescription = "Device studio")
                            }
                        }
                    }
                }
            }
        ) { paddingValues ->
            val listState = rememberLazyListState()
            // Selecting an asset jumps the list to the top. Clearing the selection leaves the
            // scroll position where it was.
            LaunchedEffect(selectedAssetIdState.value) {
                if (selectedAssetIdState.value != null) {
                    listState.scrollToItem(0)
                }
            }
            // nestedScroll on the row routes scrolling from the content and rail into
            // fabScrollConnection.
            Row(modifier = Modifier.fillMaxSize().padding(paddingValues).nestedScroll(fabScrollConnection)) {
                if (useNav) {
                    NavigationRail(containerColor = LightSurface) {
                        FiberTab.values().forEach { tab ->
                            val icon = when (tab) {
                                FiberTab.MONITOR -> Icons.Default.Visibility
                                FiberTab.DIAGRAM -> Icons.Default.Schema
                                FiberTab.MAP -> Icons.Default.Map
                            }
                            val label = when (tab) {
                                FiberTab.MONITOR -> "Monitor"
                                FiberTab.DIAGRAM -> "Diagram"
                                FiberTab.MAP -> "Map"
                            }
                            NavigationRailItem(
                                selected = selectedTab == tab,
                                onClick = { selectedTab = tab },
                                icon = { Icon(imageVector = icon, contentDescription = label) },
                                label = { Text(label, style = MaterialTheme.typography.labelSmall) }
                            )
                        }
                    }
                }

                PlatformResponsiveScaffoldRegion(
                    uiState = uiState,
                    onSelectTab = { selectedTab = it },
                    onSelectAsset = { selectedAssetIdState.value = it.id },
                    onPollNode = { viewModel.pollDevice(await = true) },
                    onOpenStudio = onOpenStudio,
                    onCloseStudio = onCloseStudio,
                    onSelectConn = { selectedAssetIdState.value = it.id },
                    selectedAssetId = selectedAssetIdState.value,
                    onToggleFlow = viewModel::onToggleFlow,
                    isStudioOpen = showStudio,
                    onSaveDevice = viewModel::saveDevice,
                    onRemoveDevice = viewModel::removeDevice,
                    onUpdateZoom = viewModel::updateInspectorZoom,
                    focusedPort = focusedPortState.value,
                    showAllPorts = showAllPorts.value,
                    onShowAllPortsChange = { showAllPorts.value = it },
                    onSyncLiveReadings = viewModel::syncLiveReadings,
                    onSelectPopSite = viewModel::selectPopSite,
                    onSetAssetGps = viewModel::setAssetGps,
                    onSetSelectedPop = viewModel::setSelectedPop,
                    designMode = designMode,
                    canDesign = canDesign,
                    onReDesignMode = { showModeDialog = true },
                    onOpenCoreSetup = { showCoreSetup = true },
                    onPlaySector = { sectorPlayAsset = it },
                    onAddSplicedDevice = viewModel::addSplicedDevice,
                    onlineNow = isOnline,
                    onPollingChanged = onPollingChanged,
                    liveIssues = liveIssues,
                    onTestModem = viewModel::testModem,
                    onClearCredentials = {
                        scope.launch {
                            // The failure case shows a snackbar. Success is silent.
                            runCatching {
                                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                            }.onFailure { snackbarHostState.showSnackbar("Could not clear the saved sign-in.") }
                        }
                    },
                    // The tab bar hides and shows with the FAB as content scrolls.
                    tabBarVisible = !isSubScreen && !useNav && showFab.value,
                    onToggleTabBar = {
                        showFab.value = it
                        scrollDragDistance.distance = 0f
                    },
                    snackbarHost = { SnackbarHost(snackbarHostState) }
                )
            }
        }
    }
}
