/*
 * Builds the signed-in app shell around a per-account FiberOpsViewModel, wiring together its
 * Firestore repository, device credential vault, polling engine and live issue store. The UI state
 * and live issues it collects drive the navigation, top bar, FAB, design dialogs and snackbars.
 * The tab, the selected issue, its opening time and the issue-list flag are held here as
 * MutableState objects. The same objects go to AuthenticatedFiberOpsShellContent, so the back
 * handlers, the navigation bar and the content all read and write one copy. The design mode is
 * stored per workspace in shared preferences and decides whether the designer dialog, guided core
 * setup or branch setup appear. Lifecycle start and stop events report foreground activity to the
 * view model, and its toast and error messages share one snackbar host.
 */
package com.example

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
import com.example.ui.theme.electricBlue
import com.example.ui.theme.LightSurface
import com.example.ui.theme.LightInkSecondary
import com.example.ui.theme.midnightSurface
import com.example.viewmodel.FiberOpsViewModel
import com.example.viewmodel.guidedOnuUsernames
import com.example.viewmodel.monitorPppoeUsers

/**
 * The link is an optional issue reference from a tapped notification. onIssueLinkHandled is passed
 * on with it to pendingIssueEffect.
 */
@Composable
fun AuthenticatedFiberOpsShell(
    uid: String,
    displayName: String,
    email: String,
    dark: Boolean,
    onDarkChanged: (Boolean) -> Unit,
    link: LiveIssueLink?,
    onIssueLinkHandled: () -> Unit
) {
    // The workspace is the signed-in account: its network, view model and issue store are kept per uid.
    val workspaceId = uid
    // This is the same uid again, handed to the view model as the acting user and to
    // pendingIssueEffect.
    val currentUserId = uid
    val context = LocalContext.current
    // A null versionName becomes an empty string. The lookup runs again only when the context
    // changes.
    val appVersion = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }
    val scope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Keying by workspaceId gives each uid its own view model instance in the store, while the
    // same uid reuses it across recompositions and configuration changes. The factory runs only
    // when no view model with that key exists yet.
    val viewModel: FiberOpsViewModel = viewModel(
        key = workspaceId,
        factory = viewModelFactory {
            initializer {
                // The application context comes from the creation extras. checkNotNull throws
                // IllegalStateException if the extra is missing, so the repository, vault and
                // stores never receive an Activity context.
                val appContext: Context = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                val repository = FirestoreTopologyRepository(appContext, workspaceId)
                val credentialVault = DeviceCredentialVault(appContext)
                // One vault instance is shared by the polling engine and the view model, so
                // credentials saved through the view model reach the engine.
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
    // The State holders are kept as well as the delegated values, because the content composable
    // receives the holders themselves.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val liveIssueList = viewModel.liveIssues.issues.collectAsStateWithLifecycle()
    val liveIssues by liveIssueList
    // Plain remember, unlike the rememberSaveable states below, so the tab resets to MONITOR after
    // recreation. The selected issue, its opening time and the issue-list flag survive.
    val tabState = remember { mutableStateOf(FiberTab.MONITOR) }
    var selectedTab by tabState
    // These three survive configuration changes and process recreation through the saved-state
    // registry.
    val selectedIssueId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedOpenedAtMs = rememberSaveable { mutableStateOf<Long?>(null) }
    val issuesOpen = rememberSaveable { mutableStateOf(false) }
    // Open the live issue named by a tapped notification, on the Monitor tab.
    LaunchedEffect(link) {
        // It passes tabState, selectedIssueId and selectedOpenedAtMs as holders so the effect can
        // switch the tab and open the issue directly. It runs again whenever link changes.
        pendingIssueEffect(link, currentUserId, onIssueLinkHandled, tabState, selectedIssueId, selectedOpenedAtMs)
    }
    // This is keyed on selectedTab, so switching tabs creates a fresh true state and the bar and
    // FAB reappear even if the previous tab had hidden them.
    val showFab = remember(selectedTab) { mutableStateOf(true) }
    val scrollDragDistance = remember(selectedTab) { ScrollDragDistance() }
    // The bottom bar and the device-studio FAB hide on a sustained scroll down and come back on a
    // scroll up (reportScroll's distances).
    val fabScrollConnection = remember(selectedTab) {
        // A new connection is built per tab, bound to that tab's drag-distance accumulator and
        // visibility state, so scroll distance never carries over between tabs.
        AuthenticatedFiberOpsScrollConnection(scrollDragDistance, showFab, ::reportScroll)
    }
    val backupRequested = remember { mutableStateOf(false) }
    // The Ops backup card sets backupRequested; the dialog follows it.
    DriveBackupHost(
        uid = workspaceId,
        viewModel = viewModel,
        visible = backupRequested.value,
        onClose = { backupRequested.value = false },
        automaticAllowed = uiState.isPollingForeground
    )
    val snackbarHostState = remember { SnackbarHostState() }
    // A stored value of null for this workspace means no mode has been chosen yet. That opens the
    // designer dialog below.
    val designPrefs = remember(context) { context.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE) }
    val designModeState = remember(workspaceId) { mutableStateOf(designPrefs.getString(workspaceId, null)) }
    var designMode by designModeState
    val modeDialogState = remember(workspaceId) { mutableStateOf(false) }
    var showModeDialog by modeDialogState
    val coreSetupState = remember(workspaceId) { mutableStateOf(false) }
    var showCoreSetup by coreSetupState
    // Set from the diagram's add-link action in guided mode.
    val branchSetupAssetState = remember(workspaceId) { mutableStateOf<NetworkAsset?>(null) }
    var branchSetupAsset by branchSetupAssetState
    // Design features need a loaded workspace and a role allowed to edit topology, and every
    // design dialog below is gated on this flag.
    val canDesign = uiState.workspace != null && uiState.currentUserRole.canEditTopology()
    // The dialog opens when the user explicitly asks for it or when no mode is stored. Dismissing
    // it stores "free", so it does not reopen on its own.
    if (canDesign && (showModeDialog || designMode == null)) {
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
            popId = uiState.pops.firstOrNull()?.id ?: "pop_main",
            assets = uiState.assets,
            connections = uiState.connections,
            onDismiss = { showCoreSetup = false },
            onSave = SaveGuidedTopologyFunction(viewModel),
            onSaveCredentials = SaveDeviceCredentialsFunction(viewModel),
            onComplete = {
                showCoreSetup = false
                selectedTab = FiberTab.DIAGRAM
            }
        )
    }
    // Branch setup for the asset picked on the diagram.
    if (canDesign) {
        // This setup stays open while branchSetupAsset is non-null, and dismissing it clears the
        // asset. In the port-state map, a reading from any other source counts as absent and falls
        // through to the next device kind. For example, an OLT live reading with ports A (operUp
        // true) and B (operUp null) yields {A=true}, because ports with unknown state are dropped.
        branchSetupAsset?.let { asset ->
            val liveLanSource = ReadingSource.LIVE_LAN
            // Per-port link state from the asset's live LAN reading: router, then switch, then OLT.
            val livePortStates =
                uiState.routerReadings[asset.id]?.takeIf { it.source == liveLanSource }?.interfaces
                    ?.associate { it.name to it.running }
                    ?: uiState.switchReadings[asset.id]?.takeIf { it.source == liveLanSource }?.ports
                        ?.associate { it.portName to it.linkUp }
                    ?: uiState.oltReadings[asset.id]?.takeIf { it.source == liveLanSource }?.ponPorts
                        ?.mapNotNull { metric -> metric.operUp?.let { metric.portName to it } }?.toMap()
                    ?: emptyMap()
            // The PPPoE user list is recomputed only when router readings or assets change, not on
            // every recomposition caused by other state fields.
            val pppoeUsers = remember(uiState.routerReadings, uiState.assets) { uiState.monitorPppoeUsers() }
            // Each save and discovery action is a small function object bound to the view model,
            // rather than a lambda rebuilt here.
            GuidedBranchSetup(
                asset = asset,
                assets = uiState.assets,
                connections = uiState.connections,
                onDismiss = { branchSetupAsset = null },
                onSave = SaveGuidedTopologyFunction(viewModel),
                livePortStates = livePortStates,
                discoverPonOnus = DiscoverPonOnusFunction(viewModel),
                pppoeUsersFor = { servingPon, onus -> uiState.guidedOnuUsernames(servingPon, onus, pppoeUsers) }
            )
        }
    }
    // This is true whenever an issue is open or any tab other than MONITOR is shown, and it gates
    // both the first Back handler and the FAB.
    val isSubScreen = selectedIssueId.value != null || selectedTab != FiberTab.MONITOR
    BackHandler(enabled = isSubScreen) {
        // The first Back closes the open issue and returns to the issue list. A later Back
        // returns to the monitor tab.
        if (selectedIssueId.value != null) {
            selectedIssueId.value = null
            // Setting issuesOpen brings the user back to the issue list rather than the bare
            // dashboard.
            issuesOpen.value = true
        } else {
            // Back from any non-monitor tab always lands on MONITOR, not on the previously visited
            // tab.
            selectedTab = FiberTab.MONITOR
        }
    }
    // While background monitoring runs, Back on the monitor dashboard with nothing selected
    // sends the app to the background instead of closing it.
    val backgroundMonitoring by BackgroundMonitoringService.running.collectAsStateWithLifecycle()
    // This handler is declared after the one above, but the two never compete: this one needs no
    // open issue and the MONITOR tab, which is exactly when isSubScreen is false.
    BackHandler(enabled = backgroundMonitoring && selectedIssueId.value == null && selectedTab == FiberTab.MONITOR) {
        (context as? Activity)?.moveTaskToBack(true)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner and viewModel re-registers the observer if either changes, and the
    // old one is removed in onDispose first.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setForegroundActive(true)
                Lifecycle.Event.ON_STOP -> viewModel.setForegroundActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This reports the current state immediately, so a lifecycle already at STARTED or RESUMED
        // reports true and anything lower reports false.
        viewModel.setForegroundActive(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // On disposal the shell marks the view model inactive, so a shell that has left
            // composition does not leave foreground polling flagged as active.
            viewModel.setForegroundActive(false)
        }
    }

    LaunchedEffect(uiState.toastMessage) {
        val toast = uiState.toastMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearToast runs
        // only afterwards. If a new message arrives meanwhile, the effect restarts and the earlier
        // message is replaced without its own clearToast call.
        snackbarHostState.showSnackbar(toast)
        viewModel.clearToast()
    }

    // Error banners follow the same show-then-clear pattern as toasts. Because both use one
    // SnackbarHostState, a second showSnackbar waits until the current snackbar is dismissed.
    LaunchedEffect(uiState.errorBanner) {
        val banner = uiState.errorBanner ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(banner)
        viewModel.dismissErrorBanner()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // At 680 dp or wider the rail replaces the bottom bar.
        val useRail = maxWidth >= 680.dp
        // The top bar switches to focus view only when the selected id matches an issue currently
        // in liveIssues. An id with no matching issue shows the normal bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            snackbarHost = { SnackbarHost(snackbarHostState) },
            topBar = {
                val issue = liveIssues.find { it.id == selectedIssueId.value }
                TopBar(
                    uiState = uiState,
                    onShowAllBack = {
                        selectedIssueId.value = null
                        issuesOpen.value = true
                    },
                    appVersion = appVersion,
                    isFocusView = issue != null,
                    focusAssetName = issue?.subject ?: ""
                )
            },
            bottomBar = {
                if (!useRail) {
                    // On the MONITOR tab the bar stays shown whatever the scroll. The slide offsets
                    // of full height move it entirely off screen.
                    AnimatedVisibility(
                        visible = showFab.value || selectedTab == FiberTab.MONITOR,
                        enter = slideInVertically(initialOffsetY = { it }),
                        exit = slideOutVertically(targetOffsetY = { it })
                    ) {
                        // This whole bar is composed only without the rail, so the rail path
                        // handles tab selection inside the content composable.
                        NavigationBar(
                            containerColor = midnightSurface,
                            tonalElevation = 0.dp
                        ) {
                            // Each tab of FiberTab brings its own icon, label and test tag.
                            FiberTab.values().forEach { tab ->
                                val selected = selectedTab == tab
                                val icon = tab.icon
                                val label = tab.label
                                NavigationBarItem(
                                    selected = selected,
                                    onClick = { selectedTab = tab },
                                    icon = { Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp)) },
                                    label = { Text(label) },
                                    modifier = Modifier.testTag(tab.testTag)
                                )
                            }
                        }
                    }
                }
            },
            floatingActionButton = {
                if (!isSubScreen && selectedIssueId.value == null) {
                    // The FAB area appears only on the MONITOR tab with no issue open. Users
                    // without topology-edit rights see a non-clickable read-only badge there
                    // instead of a button.
                    if (!uiState.currentUserRole.canEditTopology()) {
                        Surface(
                            color = LightSurface,
                            contentColor = LightInkSecondary,
                            shape = MaterialTheme.shapes.extraLarge,
                            shadowElevation = 2.dp,
                            modifier = Modifier.semantics {
                                // The semantics description gives screen readers the full
                                // explanation, while the visible text only says "Read-only".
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
                                onClick = { showCoreSetup = true },
                                containerColor = electricBlue,
                                contentColor = androidx.compose.ui.graphics.Color.White
                            ) {
                                Icon(Icons.Default.Build, contentDescription = "Device studio")
                            }
                        }
                    }
                }
            }
        ) { paddingValues ->
            AuthenticatedFiberOpsShellContent(
                scrollConnection = fabScrollConnection,
                showRail = useRail,
                selectedIssueId = selectedIssueId,
                tabState = tabState,
                issuesOpen = issuesOpen,
                darkTheme = dark,
                model = viewModel,
                canEdit = uiState.currentUserRole.canEditTopology(),
                selectedOpenedAtMs = selectedOpenedAtMs,
                dragDistance = scrollDragDistance,
                navVisible = showFab,
                branchSetupAsset = branchSetupAssetState,
                showModeDialog = modeDialogState,
                showCoreSetup = coreSetupState,
                appVersion = appVersion,
                currentUserEmail = email,
                credentialManager = credentialManager,
                coroutineScope = scope,
                liveIssues = liveIssueList,
                uiState = uiStateHolder,
                diagramMode = designModeState,
                onAppearanceChange = onDarkChanged,
                backupRequested = backupRequested,
                innerPadding = paddingValues
            )
        }
    }
}
