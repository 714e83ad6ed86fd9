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

@Composable
private fun AuthenticatedFiberOpsShellContent(
    scrollConnection: NestedScrollConnection,
    showRail: Boolean,
    selectedIssueId: MutableState<String?>,
    tabState: MutableState<FiberTab>,
    issueOpen: MutableState<Boolean>,
    darkTheme: Boolean,
    model: FiberOpsViewModel,
    canEdit: Boolean,
    selectedOpenedAtMs: MutableState<Long?>,
    dragDistance: ScrollDragDistance,
    dragOffset: MutableState<Float>,
    selectedAsset: MutableState<NetworkAsset?>,
    settingsPanelA: MutableState<Boolean>,
    settingsPanelB: MutableState<Boolean>,
    label: String,
    credentialManager: CredentialManager,
    coroutineScope: CoroutineScope,
    liveIssues: State<List<LiveIssue>>,
    uiState: State<FiberOpsUiState>,
    diagramMode: State<String>,
    onAppearanceChange: (Boolean) -> Unit,
    bootstrapRequested: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The same innerPadding is applied and then consumed, so nested content does not add these
    // insets a second time. Scroll from the rail and the content both reaches scrollConnection.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
            .nestedScroll(scrollConnection),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (showRail) {
            NavigationRail(containerColor = midnightSurface) {
                AuthenticatedFiberOpsShellLambda53x2x0x0(selectedIssueId, tabState, darkTheme, this)
            }
        }
        // `weight(1f)` gives this box whatever width the optional rail leaves, or the full width
        // when the rail is hidden.
        Box(
            modifier = Modifier.weight(1f).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            val selectedId = authenticatedFiberOpsShellLambda8(selectedIssueId)
            // A selected issue overrides both the bootstrap spinner and the tab content. The match
            // needs the same id and the same opened-at time, so when the live list no longer holds
            // that exact entry, LiveIssueScreen receives null instead of another issue with the
            // same id. When selectedOpenedAtMs is null, the `== true` check fails and no issue
            // ever matches.
            if (selectedId != null) {
                // The selected issue must match both its id and the time it was opened.
                val issue = authenticatedFiberOpsShellLambda3(liveIssues).firstOrNull { candidate ->
                    candidate.id == selectedId &&
                        authenticatedFiberOpsShellLambda11(selectedOpenedAtMs)?.let { candidate.openedAtMs == it } == true
                }
                LiveIssueScreen(
                    issue,
                    {
                        // Closing the issue view passes null for the selected id and true for
                        // issueOpen, so the Monitor tab comes back with its issue list flagged
                        // open.
                        authenticatedFiberOpsShellLambda9(selectedIssueId, null)
                        authenticatedFiberOpsShellLambda15(issueOpen, true)
                    },
                )
            } else if (authenticatedFiberOpsShellLambda2(uiState).isBootstrapping) {
                // The spinner shows only while bootstrapping with no issue selected, and it
                // replaces the content of every tab.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = electricBlueBright,
                        strokeWidth = 2.5.dp,
                    )
                }
            } else when (authenticatedFiberOpsShellLambda5(tabState)) {
                FiberTab.MONITOR -> {
                    // Duplicate and delete are passed as null when canEdit is false. Every other
                    // Monitor action is always wired.
                    MonitorScreen(
                        state = authenticatedFiberOpsShellLambda2(uiState),
                        onPollNow = { model.triggerImmediatePoll() },
                        onOpenOps = {
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.OPS)
                        },
                        onOpenMap = {
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.MAP)
                        },
                        onOpenDiagram = {
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.DIAGRAM)
                        },
                        onOpenTrace = { asset ->
                            if (asset.parsedType == AssetType.ONU) {
                                // ONU assets are traced upstream and every other type downstream.
                                // The trace is requested before the tab switches to TRACE.
                                model.traceUpstreamFromAsset(asset)
                            } else {
                                model.traceDownstreamFromAsset(asset)
                            }
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.TRACE)
                        },
                        onTraceSubscriber = { subscriber ->
                            subscriber.onuAsset?.let { onu ->
                                model.traceUpstreamFromAsset(onu)
                                // The tab switches only when the subscriber has an ONU asset.
                                // Without one, the callback does nothing.
                                authenticatedFiberOpsShellLambda6(tabState, FiberTab.TRACE)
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
                        liveIssues = authenticatedFiberOpsShellLambda3(liveIssues),
                        issuesOpen = authenticatedFiberOpsShellLambda14(issueOpen),
                        onSelectIssue = { issue ->
                            authenticatedFiberOpsShellLambda9(selectedIssueId, issue.id)
                            authenticatedFiberOpsShellLambda12(selectedOpenedAtMs, issue.openedAtMs)
                        },
                        onDismissIssues = {
                            authenticatedFiberOpsShellLambda15(issueOpen, false)
                        },
                        onDuplicateAsset = if (canEdit) model::duplicateFocusedAsset else null,
                        onDeleteAsset = if (canEdit) model::deleteFocusedAsset else null,
                    )
                }
                FiberTab.MAP -> {
                    // Map and diagram drags both report to the same dragDistance and dragOffset,
                    // so their deltas feed one shared offset.
                    FieldMapScreen(
                        state = authenticatedFiberOpsShellLambda2(uiState),
                        onSaveAsset = { asset, pushToOlt, autoWire ->
                            model.saveAsset(asset, pushToOlt, autoWire)
                        },
                        onSaveCable = { cable, pushToOlt, autoWire ->
                            model.saveCable(cable, pushToOlt, autoWire)
                        },
                        onUpdateAsset = model::updateAsset,
                        onUndoLastMapEdit = model::undoLastEdit,
                        onTraceAsset = { asset ->
                            if (asset.parsedType == AssetType.ONU) {
                                // This uses the same ONU-upstream, otherwise-downstream rule as
                                // the Monitor tab, so the two must stay in step.
                                model.traceUpstreamFromAsset(asset)
                            } else {
                                model.traceDownstreamFromAsset(asset)
                            }
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.TRACE)
                        },
                        onOpenDiagram = {
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.DIAGRAM)
                        },
                        onDragDistanceChanged = { delta -> dragDistance.onDrag(delta, dragOffset) },
                    )
                }
                FiberTab.DIAGRAM -> {
                    // Only the exact string "guided" turns on drawing. Any other value, including
                    // different casing, disables drawing and also makes onAddLink null.
                    val isGuided = authenticatedFiberOpsShellLambda29(diagramMode) == "guided"
                    // The node move passes false and true in the same positions where the map tab
                    // passes pushToOlt and autoWire.
                    ConnectionDiagramScreen(
                        state = authenticatedFiberOpsShellLambda2(uiState),
                        // Moving a node stores its new diagram position on the asset.
                        onMoveNode = { asset, x, y ->
                            model.saveAsset(asset.copy(diagramX = x, diagramY = y), false, true)
                        },
                        onValidateConnection = model::validateProposedConnection,
                        onCreateConnection = model::createValidatedConnection,
                        onDeleteConnection = model::deleteConnection,
                        onUndoLastMapEdit = model::undoLastEdit,
                        drawingModeEnabled = isGuided,
                        onDeleteNode = { model.deleteAsset(it.id) },
                        onSaveNode = { model.saveAsset(it, false) },
                        onDragDistanceChanged = { delta -> dragDistance.onDrag(delta, dragOffset) },
                        onAddLink = if (canEdit && isGuided) {
                            { asset ->
                                authenticatedFiberOpsShellLambda39(selectedAsset, asset)
                            }
                        } else {
                            // Adding links needs both edit rights and guided mode.
                            null
                        },
                    )
                }
                FiberTab.TRACE -> {
                    // Tracing from an asset goes upstream and tracing from a port goes downstream.
                    TraceScreen(
                        state = authenticatedFiberOpsShellLambda2(uiState),
                        onTraceFromAsset = model::traceUpstreamFromAsset,
                        onTraceFromPort = model::traceDownstreamFromAsset,
                        onOpenDiagram = {
                            authenticatedFiberOpsShellLambda6(tabState, FiberTab.DIAGRAM)
                        },
                    )
                }
                FiberTab.OPS -> {
                    // Notification settings are enabled only when some managed equipment has a
                    // non-blank management address or stored device credentials, and the simulator
                    // is off. Only the first such asset in state.assets is checked.
                    OpsSettingsScreen(
                        state = authenticatedFiberOpsShellLambda2(uiState),
                        driverVersionLabel = label,
                        diagramMode = authenticatedFiberOpsShellLambda29(diagramMode),
                        appearanceSwitch = {
                            AppearanceSwitch(
                                darkTheme,
                                onAppearanceChange,
                            )
                        },
                        onRequestBootstrap = remember {
                            { authenticatedFiberOpsShellLambda24(bootstrapRequested, true) }
                        },
                        onBootstrapWorkspace = { model.bootstrapWorkspace() },
                        onOpenSettingsA = if (canEdit) {
                            // This `remember` sits inside the canEdit branch, so the lambda is
                            // dropped when canEdit turns false and created again when it turns
                            // true.
                            remember { { authenticatedFiberOpsShellLambda33(settingsPanelA, true) } }
                        } else {
                            null
                        },
                        onOpenSettingsB = if (canEdit) {
                            remember { { authenticatedFiberOpsShellLambda36(settingsPanelB, true) } }
                        } else {
                            null
                        },
                        onSaveCurrentReadings = { model.saveCurrentReadings() },
                        onSetSimulatorMode = model::setSimulatorMode,
                        onSelectSimulatorScenario = model::selectSimulatorScenario,
                        onGetActiveSubscribers = {
                            AuthenticatedFiberOpsShellLambda53x2x0x1x51x0(credentialManager, coroutineScope, model)
                        },
                        notificationSettings = {
                            val liveIssueStore = model.liveIssues
                            val state = authenticatedFiberOpsShellLambda2(uiState)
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
                        onGenerateCsvReport = if (canEdit) model::generateCsvReport else null,
                    )
                }
            }
        }
    }
}
