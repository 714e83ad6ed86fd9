/*
 * Tests the Trace tab, and the Diagram's equipment window, on the sample network that ShellHost
 * opens, at a 1000 by 800 dp mdpi size. Each test opens a tab through openTab and acts on chips,
 * cards or the diagram canvas. It then waits, for up to 10 seconds, until the view model's
 * activeTrace or suspectedFaults shows the result before checking selection on screen. The helpers
 * only forward to ShellHost, so every call reads the current state afresh.
 */
package com.example.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.example.ShellHost
import com.example.model.NetworkAsset
import com.example.model.SimulatorScenario
import com.example.model.TraceDirection
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    val host = ShellHost("trace.tester@example.com", "Trace Tester")
    private val compose get() = host.compose
    private val uid get() = host.uid

    private fun viewModel(): FiberOpsViewModel = host.viewModel()

    private fun state(): FiberOpsUiState = host.state()

    /**
     * single fails if the id is missing or appears twice.
     */
    private fun asset(id: String): NetworkAsset = state().assets.single { it.id == id }

    private fun openTab(tab: String) = host.openOnSampleNetwork(tab)

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun subscriberChipTracesUpstreamToTheOlt() {
        openTab("Trace")
        compose.onNodeWithTag("trace_upstream_chip_sub_4091").performClick()

        // A subscriber chip traces upstream; the trace starts at the subscriber's ONU and must
        // pass asset_olt_north.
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
        // The subscriber count across all ports, kept so the PON chip can be shown to narrow it.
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
            // Converts the OLT's diagram coordinates to canvas pixels with the scale and offsets
            // written here; at mdpi one dp is one pixel. For diagramX 100, (100 + 68) × 0.85 + 20
            // = 162.8.
            click(Offset((olt.diagramX.toFloat() + 68f) * 0.85f + 20f, (olt.diagramY.toFloat() + 31f) * 0.85f + 30f))
        }
        // The scrollable node that holds Equipment details, kept so it can be scrolled again
        // later.
        val window = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Equipment details")))
        window.performScrollToNode(hasText("All ports"))
        compose.onNodeWithText("PON 0/1").performClick()
        compose.onNodeWithText("PON 0/1").assertIsSelected()
        // Switching to Upstream and back to Downstream changes direction twice; afterwards the PON
        // choice must be back on All ports.
        compose.onNodeWithText("Upstream").performClick()
        compose.onNodeWithText("Downstream").performClick()
        // Scrolls again before checking, so the port chips are composed for the assertions.
        window.performScrollToNode(hasText("All ports"))

        compose.onNodeWithText("All ports").assertIsSelected()
        compose.onNodeWithText("PON 0/1").assertIsNotSelected()
    }

    @Test
    fun unrecordedSpliceOffersTheDiagramToComplete() {
        openTab("Trace")
        // In the sample network this subscriber's path has an unrecorded splice, so the banner
        // shows.
        compose.onNodeWithTag("trace_upstream_chip_sub_4096").performClick()
        compose.onNodeWithTag("unrecorded_splice_banner").assertIsDisplayed()
        compose.onNodeWithText("Open diagram to complete").performClick()

        // The banner's button switches to the diagram canvas.
        compose.onNodeWithTag("schematic_diagram_canvas").assertIsDisplayed()
    }

    @Test
    fun suspectedFaultCardTracesDownstreamFromTheSharedAsset() {
        openTab("Trace")
        // Sets simulator mode, chooses the shared-splitter scenario and starts a poll directly;
        // the fault card exists only once suspectedFaults is filled.
        viewModel().setSimulatorMode(true)
        viewModel().selectSimulatorScenario(SimulatorScenario.SHARED_SPLITTER_CUT)
        viewModel().triggerImmediatePoll()
        waitUntil { state().suspectedFaults.isNotEmpty() }
        val shared = state().suspectedFaults.first().sharedAsset
        compose.onNodeWithTag("suspected_fault_card_${shared.id}").performClick()

        // Clicking the card must start a downstream trace from the shared asset.
        waitUntil { state().activeTrace?.startAsset?.id == shared.id }
        assertEquals(TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS, state().activeTrace!!.direction)
    }
}
