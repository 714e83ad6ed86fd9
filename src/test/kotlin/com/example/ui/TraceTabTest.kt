package com.example.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.AuthenticatedFiberOpsShell
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.model.SimulatorScenario
import com.example.model.TraceDirection
import com.example.standin.AndroidKeyStoreStandIn
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Trace tab of the shell behind the licence gate, on the sample network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h800dp-mdpi")
class TraceTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var uid: String

    @Before
    fun signIn() {
        AndroidKeyStoreStandIn.install()
        val claims = JSONObject().put("sub", "g-5151").put("email", "trace.tester@example.com").put("name", "Trace Tester").toString()
        val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())
        uid = Tasks.await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))).user!!.uid
    }

    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }

    private fun viewModel(): FiberOpsViewModel = ViewModelProvider(compose.activity)[uid, FiberOpsViewModel::class.java]

    private fun state(): FiberOpsUiState = viewModel().uiState.value

    private fun asset(id: String): NetworkAsset = state().assets.single { it.id == id }

    /** Composes the shell as FiberOpsRoot does, loads the sample network and opens [tab]. */
    private fun openTab(tab: String) {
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
        compose.waitUntil(10_000) { state().workspace != null }
        viewModel().loadDemoNetwork()
        compose.waitUntil(10_000) { state().assets.any { it.id == "asset_olt_north" } }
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
        assertEquals("asset_olt_north", state().activeTrace!!.hops.last().asset.id)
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
        compose.onNodeWithText("PON 0/1").performClick()
        compose.onNodeWithText("PON 0/1").assertIsSelected()
        compose.onNodeWithText("Upstream").performClick()
        compose.onNodeWithText("Downstream").performClick()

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
