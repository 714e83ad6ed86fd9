/*
 * Lays out the signed-in area of the app: an optional navigation rail on the left and a content
 * box that shows one screen. The box checks three cases in order. A selected live issue comes
 * first, then a spinner while bootstrapping, then the screen for the current FiberTab. Screens get
 * callbacks that either forward to FiberOpsViewModel or write to the MutableState holders the
 * caller passes in (tab, issue selection, dialog flags, branch setup asset, backup request). Trace
 * actions call the model before switching to the TRACE tab. When canEdit is false, editing
 * callbacks are passed as null.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.telemetry.LiveIssue
import com.example.ui.screens.AppearanceSwitch
import com.example.ui.screens.ConnectionDiagramScreen
import com.example.ui.screens.FaultNotificationSettings
import com.example.ui.screens.FieldMapScreen
import com.example.ui.screens.LiveIssueScreen
import com.example.ui.screens.MonitorScreen
import com.example.ui.screens.OpsSettingsScreen
import com.example.ui.screens.TraceScreen
import com.example.ui.theme.electricBlueBright
import com.example.ui.theme.midnightSurface
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState here is owned by the caller, so the tab, issue selection and dialog flags
 * that these callbacks write outlive this function's recompositions and are visible to the rest of
 * the shell.
 */
@Composable
internal fun AuthenticatedFiberOpsShellContent(
    scrollConnection: NestedScrollConnection,
    showRail: Boolean,
    selectedIssueId: MutableState<String?>,
    tabState: MutableState<FiberTab>,
    issuesOpen: MutableState<Boolean>,
    darkTheme: Boolean,
    model: FiberOpsViewModel,
    canEdit: Boolean,
    selectedOpenedAtMs: MutableState<Long?>,
    dragDistance: ScrollDragDistance,
    navVisible: MutableState<Boolean>,
    branchSetupAsset: MutableState<NetworkAsset?>,
    showModeDialog: MutableState<Boolean>,
    showCoreSetup: MutableState<Boolean>,
    appVersion: String,
    currentUserEmail: String,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    liveIssues: State<List<LiveIssue>>,
    uiState: State<FiberOpsUiState>,
    diagramMode: MutableState<String?>,
    onAppearanceChange: (Boolean) -> Unit,
    backupRequested: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // consumeWindowInsets uses the same innerPadding that was just applied, so child screens do
    // not inset for those window areas a second time. nestedScroll attaches scrollConnection so
    // scrolling inside any screen below reaches it.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
            .nestedScroll(scrollConnection),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // When showRail is false no rail is composed, and the weighted content box takes the full
        // row width.
        if (showRail) {
            NavigationRail(containerColor = midnightSurface) {
                NavRailItems(selectedIssueId, tabState, darkTheme)
            }
        }
        // weight(1f) gives this box all the width the rail leaves, and fillMaxSize makes it fill
        // that space.
        Box(
            modifier = Modifier.weight(1f).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            val selectedId = readNullableText(selectedIssueId)
            // This branch is checked before isBootstrapping, so a selected issue is shown even
            // while the workspace is still bootstrapping.
            if (selectedId != null) {
                // The selected issue must match both its id and the time it was opened.
                val issue = liveIssuesOf(liveIssues).firstOrNull { candidate ->
                    candidate.id == selectedId &&
                        readLong(selectedOpenedAtMs)?.let { candidate.openedAtMs == it } == true
                }
                // issue can be null, and LiveIssueScreen then gets null. For example, if
                // selectedOpenedAtMs holds null, the let yields null, null == true is false, and
                // no candidate matches even when the id is in the list. The same happens once the
                // live list no longer holds that id with that opened time.
                LiveIssueScreen(
                    issue,
                    {
                        // Closing the issue view passes null for the selected id and true for
                        // issuesOpen, so the Monitor tab comes back with its issue list flagged
                        // open.
                        setNullableText(selectedIssueId, null)
                        setIssuesOpen(issuesOpen, true)
                    },
                )
            } else if (uiStateOf(uiState).isBootstrapping) {
                // The spinner replaces every tab screen, so no tab screen is composed until
                // isBootstrapping clears.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = electricBlueBright,
                        strokeWidth = 2.5.dp,
                    )
                }
            } else when (readTab(tabState)) {
                FiberTab.MONITOR -> {
                    // onSelectIssue writes both the id and openedAtMs, and the issue lookup above
                    // needs both. Duplicate and delete arrive as null when canEdit is false.
                    MonitorScreen(
                        state = uiStateOf(uiState),
                        onPollNow = { model.triggerImmediatePoll() },
                        onOpenOps = {
                            setTab(tabState, FiberTab.OPS)
                        },
                        onOpenMap = {
                            setTab(tabState, FiberTab.MAP)
                        },
                        onOpenDiagram = {
                            setTab(tabState, FiberTab.DIAGRAM)
                        },
                        onOpenTrace = { asset ->
                            if (asset.parsedType == AssetType.ONU) {
                                // ONU assets are traced upstream and every other asset type
                                // downstream. The tab switches to TRACE only after the trace call
                                // has been made.
                                model.traceUpstreamFromAsset(asset)
                            } else {
                                model.traceDownstreamFromAsset(asset)
                            }
                            setTab(tabState, FiberTab.TRACE)
                        },
                        onTraceSubscriber = { subscriber ->
                            subscriber.onuAsset?.let { onu ->
                                model.traceUpstreamFromAsset(onu)
                                // The tab switch sits inside the let, so a subscriber with no
                                // onuAsset starts no trace and leaves the current tab unchanged.
                                setTab(tabState, FiberTab.TRACE)
                            }
                        },
                        onTestConnection = model::testDeviceConnection,
                        onSaveCredentials = model::saveDeviceCredentials,
                        onGetCredentials = model::getDeviceCredentials,
                        onHasCredentials = model::hasDeviceCredentials,
                        onEditAsset = model::editAsset,
                        onSaveAssetPatch = { model.saveAsset(it, false) },
                        onTraceUpstream = model::traceUpstreamFromAsset,
                        onTraceDownstream = model::traceDownstreamFromAsset,
                        onSelectAsset = model::selectAsset,
                        onFocusAsset = model::setFocusedAsset,
                        liveIssues = liveIssuesOf(liveIssues),
                        issuesOpen = readIssuesOpen(issuesOpen),
                        onSelectIssue = { issue ->
                            setNullableText(selectedIssueId, issue.id)
                            setLongValue(selectedOpenedAtMs, issue.openedAtMs)
                        },
                        onDismissIssues = {
                            setIssuesOpen(issuesOpen, false)
                        },
                        onDuplicateAsset = if (canEdit) model::duplicateFocusedAsset else null,
                        onDeleteAsset = if (canEdit) model::deleteFocusedAsset else null,
                    )
                }
                // The save callbacks read uiState when they run, not when the screen is composed.
                // So the new-or-existing check uses the assets and cables held at save time. For
                // example, an asset whose id is not yet in assets is saved with true, and one
                // already present is saved with false.
                FiberTab.MAP -> {
                    // Map and diagram drags both report to the same dragDistance and navVisible,
                    // so their deltas feed one shared distance.
                    FieldMapScreen(
                        state = uiStateOf(uiState),
                        // Nothing backs pushToOlt or autoWire; the view model saves an asset or cable as new
                        // when the network does not hold its id yet.
                        onSaveAsset = { asset, _, _ ->
                            model.saveAsset(asset, uiStateOf(uiState).assets.none { it.id == asset.id })
                        },
                        onSaveCable = { cable, _, _ ->
                            model.saveCable(cable, uiStateOf(uiState).cables.none { it.id == cable.id })
                        },
                        onUpdateAsset = model::updateAsset,
                        onUndoLastMapEdit = model::undoLastEdit,
                        onTraceAsset = { asset ->
                            if (asset.parsedType == AssetType.ONU) {
                                // Same ONU-upstream, otherwise-downstream split as the Monitor
                                // trace action, followed by a switch to TRACE.
                                model.traceUpstreamFromAsset(asset)
                            } else {
                                model.traceDownstreamFromAsset(asset)
                            }
                            setTab(tabState, FiberTab.TRACE)
                        },
                        onOpenDiagram = {
                            setTab(tabState, FiberTab.DIAGRAM)
                        },
                        onDragDistanceChanged = MapScrollReporter(dragDistance, navVisible),
                    )
                }
                FiberTab.DIAGRAM -> {
                    // Only the exact text "guided" counts as guided. A null diagramMode or any
                    // other value leaves isGuided false.
                    val isGuided = readNullableText(diagramMode) == "guided"
                    // onAssetAction is non-null only when the user can edit and the mode is
                    // guided. It hands the tapped asset to branchSetupAsset, a holder owned by the
                    // caller. Map and diagram each build their own scroll reporter, but both
                    // report to the same dragDistance and navVisible.
                    ConnectionDiagramScreen(
                        uiState = uiStateOf(uiState),
                        // Moving a node stores its new diagram position on the asset.
                        onMoveAssetOnDiagram = { asset, x, y ->
                            model.updateAsset(asset.copy(diagramX = x, diagramY = y))
                        },
                        onValidateConnection = model::validateProposedConnection,
                        onCreateConnection = model::createValidatedConnection,
                        onDeleteConnection = model::deleteConnection,
                        onUndo = model::undoLastEdit,
                        onDeleteNode = { model.deleteAsset(it.id) },
                        onEditNode = { model.saveAsset(it, false) },
                        onReportPan = DiagramScrollReporter(dragDistance, navVisible),
                        onEditCore = model.EditCoreReference(),
                        onAssetAction = if (canEdit && isGuided) {
                            { asset ->
                                setAsset(branchSetupAsset, asset)
                            }
                        } else {
                            // Passing null leaves the diagram with no asset action when editing is
                            // not allowed or the mode is not guided.
                            null
                        },
                    )
                }
                // The trace screen gets the same uiState as the other tabs. Its only navigation is
                // a switch to the DIAGRAM tab, which leaves any trace state in place.
                FiberTab.TRACE -> {
                    TraceScreen(
                        uiState = uiStateOf(uiState),
                        onTraceUpstream = model::traceUpstreamFromAsset,
                        onTraceDownstream = model::traceDownstreamFromAsset,
                        onOpenDiagramToComplete = {
                            setTab(tabState, FiberTab.DIAGRAM)
                        },
                    )
                }
                FiberTab.OPS -> {
                    // The extra content picks the first asset that is managed equipment and has
                    // either a non-blank management address or stored device credentials. Fault
                    // notification settings are passed true only when such an asset exists and the
                    // simulator is off. With an empty asset list, monitoredAsset is null and false
                    // is passed.
                    OpsSettingsScreen(
                        uiState = uiStateOf(uiState),
                        currentUserEmail = currentUserEmail,
                        designMode = readNullableText(diagramMode),
                        appearance = {
                            AppearanceSwitch(
                                darkTheme,
                                onAppearanceChange,
                            )
                        },
                        // The backup card opens the Drive backup dialog that the shell's DriveBackupHost shows.
                        onBackup = remember {
                            { setBackupRequested(backupRequested, true) }
                        },
                        onRetryImport = { model.bootstrapWorkspace() },
                        onOpenDesigner = if (canEdit) {
                            // remember keeps one lambda instance across recompositions while
                            // canEdit stays true, so OpsSettingsScreen is not handed a new
                            // callback on each pass. The backup and core setup callbacks are kept
                            // the same way.
                            remember { { setModeDialogShown(showModeDialog, true) } }
                        } else {
                            // null leaves the screen without a designer entry point for users who
                            // cannot edit. Setup below is handled the same way.
                            null
                        },
                        onOpenDesignerSetup = if (canEdit) {
                            // This sets only the showCoreSetup flag, and it is passed only when
                            // canEdit is true. The caller acts on the flag.
                            remember { { setCoreSetupShown(showCoreSetup, true) } }
                        } else {
                            // Without edit rights no core setup callback is passed.
                            null
                        },
                        onSaveReadings = { model.saveCurrentReadings() },
                        onToggleSimulator = model::setSimulatorMode,
                        onSelectScenario = model::selectSimulatorScenario,
                        onSignOut = {
                            signOutFromMenu(credentialManager, coroutineScope, model)
                        },
                        extraContent = {
                            val liveIssueStore = model.liveIssues
                            val state = uiStateOf(uiState)
                            val monitoredAsset = state.assets.firstOrNull { asset ->
                                asset.parsedType.isManagedEquipment() &&
                                    (asset.managementAddress?.isNotBlank() == true ||
                                        model.hasDeviceCredentials(asset.id))
                            }
                            FaultNotificationSettings(
                                liveIssueStore,
                                monitoredAsset != null && !state.simulatorMode,
                            )
                        },
                        onLoadDemo = model::loadDemoNetwork,
                        onRemoveDemo = RemoveDemoNetworkFunction(model),
                        onGenerateCsvReport = if (canEdit) model::generateCsvReport else null,
                    )
                }
            }
        }
    }
}
