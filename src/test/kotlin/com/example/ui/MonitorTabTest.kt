/*
 * Exercises the Monitor tab, and the Ops card that starts background monitoring, over the demo
 * network. AuthenticatedFiberOpsShell is composed directly for a user signed in through
 * StandInHost. Rule order matters: StandInHost wraps everything, then the ExternalResource
 * registers ComponentActivity with the package manager, and only then does the compose rule launch
 * the activity. openShellOnDemoNetwork seeds the repository for uid before composing. It can also
 * point the core router at a loopback port with no listener, so live sweeps fail on this machine.
 * Tests act through the UI and read results from the view model kept in the activity under the key
 * uid.
 */
package com.example.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.AuthenticatedFiberOpsShell
import com.example.StandInHost
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.example.data.remote.FirestoreTopologyRepository
import com.example.model.SimulatorScenario
import com.example.telemetry.BackgroundMonitoringService
import com.example.viewmodel.FiberOpsViewModel
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Monitor tab (issue 6) as the signed-in shell shows it, over the demo network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MonitorTabTest {
    /**
     * Not a rule on its own: it runs as the innermost link of chain, so the activity starts only
     * after the outer rules' setup.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The host's stand-ins; library manifests are not merged here, so the host activity is made known first. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInHost()).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /** The signed-in stand-in user's uid, which is also the workspace (and view model key). */
    private val uid by lazy {
        // Lazy, so sign-in happens at first use inside a test, after the rules have run;
        // checkNotNull fails at once if sign-in left no current user.
        StandInHost.signInGoogleAccount("field.tester@example.net", "Field Tester")
        checkNotNull(Firebase.auth.currentUser).uid
    }
    /**
     * Each access asks the activity's ViewModelProvider for the instance under key uid; the
     * provider returns the stored instance once one exists.
     */
    private val model get() = ViewModelProvider(compose.activity)[uid, FiberOpsViewModel::class.java]

    /**
     * The demo network (it comes with no device addresses) with [routerAddress] on its core router,
     * so that a live sweep reaches nothing but this machine.
     */
    private fun openShellOnDemoNetwork(routerAddress: String? = null, routerPort: Long? = null) {
        runBlocking {
            // Seeded before setContent, so the shell opens on a network that already holds the
            // demo assets.
            val repository = FirestoreTopologyRepository(compose.activity, uid)
            repository.initialize().getOrThrow()
            repository.loadDemoNetwork().getOrThrow()
            if (routerAddress != null) {
                // first throws if the demo network holds no asset_mtk_core, failing the test
                // before any UI work.
                val router = repository.network.value!!.assets.first { it.id == "asset_mtk_core" }
                // isNew = false writes over the existing router record, changing only its
                // management address and port.
                repository.upsertAsset(router.copy(managementAddress = routerAddress, managementPort = routerPort), isNew = false).getOrThrow()
            }
        }
        compose.setContent {
            // Positional arguments: uid, display name, email, dark off, no-op callbacks and a null
            // link.
            AuthenticatedFiberOpsShell(uid, "Field Tester", "field.tester@example.net", false, {}, null, {})
        }
        // monitor_screen can appear before the network loads, so a second wait covers the asset
        // list.
        waitForTag("monitor_screen")
        compose.waitUntil(15_000) { model.uiState.value.assets.isNotEmpty() }
    }

    /** A loopback port that nothing listens on. */
    private fun closedLoopbackPort(): Long = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort.toLong() }

    /**
     * Scrolls the monitor list until a node with the tag exists, so cards that are not yet
     * composed can be found.
     */
    private fun scrollTo(tag: String) =
        compose.onNodeWithTag("monitor_screen").performScrollToNode(hasTestTag(tag))

    private fun waitForTag(tag: String) = compose.waitUntil(15_000) {
        // useUnmergedTree also finds tags on children that a merged parent node would hide.
        compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun refreshPollsTheDevicesAndTheirCardsShowTheReadings() {
        openShellOnDemoNetwork()
        // runOnIdle switches modes on the UI thread once compose is idle; in simulator mode the
        // refresh gets readings even though the demo devices have no addresses.
        compose.runOnIdle { model.setSimulatorMode(true) }
        compose.onNodeWithTag("poll_refresh_button").performClick()
        scrollTo("device_card_asset_mtk_core")
        // The poll is asynchronous; the card shows Online only once a reading has arrived.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasTestTag("device_card_asset_mtk_core") and hasText("Online", substring = true), useUnmergedTree = false)
                .fetchSemanticsNodes().isNotEmpty()
        }
        // Lab Simulator in the same card shows which source the reading came from.
        compose.onNode(hasTestTag("device_card_asset_mtk_core") and hasText("Lab Simulator", substring = true)).assertExists()
    }

    @Test
    fun longPressOnADeviceCardOpensItsRecordAndDeleteRemovesTheDevice() {
        openShellOnDemoNetwork()
        scrollTo("device_card_asset_sw_agg")
        // A long press, not a tap, opens the record dialog.
        compose.onNodeWithTag("device_card_asset_sw_agg").performTouchInput { longClick() }
        compose.onNodeWithTag("monitor_record_dialog").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // Removal is confirmed in uiState first, so the checks that follow see the dialog and card
        // after the delete has landed.
        compose.waitUntil(10_000) { model.uiState.value.assets.none { it.id == "asset_sw_agg" } }
        compose.onNodeWithTag("monitor_record_dialog").assertDoesNotExist()
        compose.onNodeWithTag("device_card_asset_sw_agg").assertDoesNotExist()
    }

    /**
     * At 320dp wide: under Robolectric a material3 AlertDialog holding an OutlinedTextField never gets idle on
     * screens wider than 320dp (seen at 360dp and 411dp), whatever the fields hold; at 320dp it does.
     */
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun editFromTheRecordDialogRenamesTheDevice() {
        openShellOnDemoNetwork()
        scrollTo("device_card_asset_sw_agg")
        compose.onNodeWithTag("device_card_asset_sw_agg").performTouchInput { longClick() }
        compose.onNodeWithText("Edit").performClick()
        // Scoping to the editor keeps Name and Save from matching other nodes on screen.
        val inEditor = hasAnyAncestor(hasTestTag("monitor_record_editor"))
        // hasSetTextAction picks the editable field labelled Name, not plain text reading Name.
        compose.onNode(hasSetTextAction() and hasText("Name") and inEditor).performTextReplacement("Aggregation switch B")
        compose.onNode(hasText("Save") and inEditor).performClick()
        compose.waitUntil(10_000) { model.uiState.value.assets.any { it.id == "asset_sw_agg" && it.name == "Aggregation switch B" } }
        compose.onNodeWithTag("monitor_record_editor").assertDoesNotExist()
        scrollTo("device_card_asset_sw_agg")
        compose.onNode(hasTestTag("device_card_asset_sw_agg") and hasText("Aggregation switch B", substring = true)).assertExists()
    }

    @Test
    fun aLiveIssueOpensFromTheAlertsListAndBackReturnsToMonitoring() {
        // The core router answers nowhere, so two live sweeps in a row open a "device unreachable" issue.
        openShellOnDemoNetwork("127.0.0.1", closedLoopbackPort())
        // At most three sweeps, each skipped once an issue exists; waiting for lastPollSweepMs to
        // change makes each sweep finish before the next one starts.
        repeat(3) {
            if (model.liveIssues.issues.value.isEmpty()) {
                val before = model.uiState.value.lastPollSweepMs
                compose.runOnIdle { model.triggerImmediatePoll() }
                compose.waitUntil(15_000) { model.uiState.value.lastPollSweepMs != before }
            }
        }
        compose.waitUntil(5_000) { model.liveIssues.issues.value.isNotEmpty() }
        // The first issue's id picks the row to click, and its subject is what the detail view
        // must show.
        val issue = model.liveIssues.issues.value.first()
        compose.onNodeWithTag("monitor_alerts_button").performClick()
        waitForTag("live_issue_${issue.id}")
        // The row's tag is in the unmerged tree, so the click targets it there.
        compose.onNodeWithTag("live_issue_${issue.id}", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("live_issue_detail").assertExists()
        compose.onNode(hasText(issue.subject) and hasAnyAncestor(hasTestTag("live_issue_detail"))).assertExists()
        compose.onNodeWithText("Back to monitoring").performClick()
        waitForTag("monitor_screen")
        compose.onNodeWithText("Live issues", substring = true).assertExists()
    }

    @Test
    fun theOpsCardStartsAndStopsBackgroundMonitoring() {
        openShellOnDemoNetwork("127.0.0.1", closedLoopbackPort())
        // The permission is granted before Start is pressed; the test then expects Start to be
        // enabled.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithTag("nav_ops").performClick()
        // The Ops content scrolls; the first scrollable node is scrolled until the Start button is
        // composed.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Start background monitoring"))
        compose.onNodeWithText("Start background monitoring").assertIsEnabled().performClick()
        // Robolectric records the start request instead of running the service; the intent must
        // name BackgroundMonitoringService.
        val started = shadowOf(compose.activity.application).nextStartedService
        assertEquals(BackgroundMonitoringService::class.java.name, started.component?.className)

        // Android would now run the service: it goes to the foreground and reports itself running.
        val service = Robolectric.buildService(BackgroundMonitoringService::class.java, started).create().startCommand(0, 1)
        compose.onNodeWithText("Background monitoring is active.").assertExists()
        compose.onNodeWithText("Stop background monitoring").performClick()
        // Stop must clear the shared BackgroundMonitoringService.running flag before destroy is
        // called.
        compose.waitUntil(5_000) { !BackgroundMonitoringService.running.value }
        compose.onNodeWithText("Start background monitoring").assertExists()
        // After destroy, running must still be false.
        service.destroy()
        assertTrue(!BackgroundMonitoringService.running.value)
    }
}
