package com.example.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.AuthenticatedFiberOpsShell
import com.example.StandInHost
import com.example.data.remote.FirestoreTopologyRepository
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.model.SimulatorScenario
import com.example.model.TraceDirection
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Trace tab of the shell behind the licence gate, on the sample network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h800dp-mdpi")
class TraceTabTest {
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
        StandInHost.signInGoogleAccount("trace.tester@example.com", "Trace Tester")
        checkNotNull(Firebase.auth.currentUser).uid
    }

    private fun viewModel(): FiberOpsViewModel = ViewModelProvider(compose.activity)[uid, FiberOpsViewModel::class.java]

    private fun state(): FiberOpsUiState = viewModel().uiState.value

    private fun asset(id: String): NetworkAsset = state().assets.single { it.id == id }

    /** Composes the shell as FiberOpsRoot does, loads the sample network and opens [tab]. */
    private fun openTab(tab: String) {
        runBlocking {
            val repository = FirestoreTopologyRepository(compose.activity, uid)
            repository.initialize().getOrThrow()
            repository.loadDemoNetwork().getOrThrow()
        }
        compose.activity.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE).edit().putString(uid, "free").commit()
        compose.setContent {
            AuthenticatedFiberOpsShell(
                uid = uid,
                displayName = "Trace Tester",
                email = "trace.tester@example.com",
                dark = false,
                onDarkChanged = {},
                link = null,
                onIssueLinkHandled = {},
            )
        }
        compose.waitUntil(15_000) { state().assets.any { it.id == "asset_olt_north" } }
        compose.onAllNodes(hasText(tab) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun subscriberChipTracesUpstreamToTheOlt() {
        openTab("Trace")
        compose.onNodeWithTag("trace_upstream_chip_sub_4091").performClick()

        waitUntil { state().activeTrace?.direction == TraceDirection.UPSTREAM_TO_OLT }
        assertEquals("asset_onu_01", state().activeTrace!!.startAsset.id)
        assertTrue(state().activeTrace!!.hops.any { it.asset.id == "asset_olt_north" })
        compose.onNodeWithTag("trace_upstream_chip_sub_4091").assertIsSelected()
        compose.onNodeWithText("PHYSICAL PATH", substring = true).assertIsDisplayed()
    }

    @Test
    fun oltChipTracesDownstreamAndAPonChipNarrowsIt() {
        openTab("Trace")
        compose.onNode(hasText("OLT-North-MA5800") and hasClickAction()).performClick()
        waitUntil { state().activeTrace?.direction == TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS }
        val all = state().activeTrace!!.downstreamSubscribers.size

        compose.onNodeWithText("PON 0/2").performClick()
        waitUntil { state().activeTrace!!.downstreamSubscribers.size < all }
        compose.onNodeWithText("PON 0/2").assertIsSelected()
        compose.onNodeWithText("All ports").assertIsNotSelected()
    }

    @Test
    fun ponHighlightClearsWhenTheTraceWindowChangesDirection() {
        openTab("Diagram")
        compose.onNodeWithTag("schematic_diagram_canvas").performTouchInput {
            val olt = asset("asset_olt_north")
            click(Offset((olt.diagramX.toFloat() + 68f) * 0.85f + 20f, (olt.diagramY.toFloat() + 31f) * 0.85f + 30f))
        }
        val window = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Equipment details")))
        window.performScrollToNode(hasText("All ports"))
        compose.onNodeWithText("PON 0/1").performClick()
        compose.onNodeWithText("PON 0/1").assertIsSelected()
        compose.onNodeWithText("Upstream").performClick()
        compose.onNodeWithText("Downstream").performClick()
        window.performScrollToNode(hasText("All ports"))

        compose.onNodeWithText("All ports").assertIsSelected()
        compose.onNodeWithText("PON 0/1").assertIsNotSelected()
    }

    @Test
    fun unrecordedSpliceOffersTheDiagramToComplete() {
        openTab("Trace")
        compose.onNodeWithTag("trace_upstream_chip_sub_4096").performClick()
        compose.onNodeWithTag("unrecorded_splice_banner").assertIsDisplayed()
        compose.onNodeWithText("Open diagram to complete").performClick()

        compose.onNodeWithTag("schematic_diagram_canvas").assertIsDisplayed()
    }

    @Test
    fun suspectedFaultCardTracesDownstreamFromTheSharedAsset() {
        openTab("Trace")
        viewModel().setSimulatorMode(true)
        viewModel().selectSimulatorScenario(SimulatorScenario.SHARED_SPLITTER_CUT)
        viewModel().triggerImmediatePoll()
        waitUntil { state().suspectedFaults.isNotEmpty() }
        val shared = state().suspectedFaults.first().sharedAsset
        compose.onNodeWithTag("suspected_fault_card_${shared.id}").performClick()

        waitUntil { state().activeTrace?.startAsset?.id == shared.id }
        assertEquals(TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS, state().activeTrace!!.direction)
    }
}
