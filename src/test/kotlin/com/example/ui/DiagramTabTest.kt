/*
 * UI tests for the Diagram tab of the app shell under Robolectric, in a 1000×800 dp mdpi window
 * unless a test overrides the qualifiers. ShellHost supplies the compose rule, the view model and
 * the current state. Each test opens the tab on the sample network and acts on the schematic
 * canvas by pixel offsets, or on nodes by text or test tag. It then waits on the view-model state,
 * rather than on the screen, to see the change stored. nodeCenter turns an asset's stored diagram
 * position into the screen pixel that touches aim at.
 */
package com.example.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.ShellHost
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Diagram tab of the shell behind the licence gate, on the sample network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h800dp-mdpi")
class DiagramTabTest {
    @get:Rule
    val host = ShellHost("diagram.tester@example.com", "Diagram Tester")
    /**
     * These getters read from host on every call, so they always reach the host of the running
     * test.
     */
    private val compose get() = host.compose
    private val uid get() = host.uid

    private fun viewModel(): FiberOpsViewModel = host.viewModel()

    private fun state(): FiberOpsUiState = host.state()

    private fun asset(id: String): NetworkAsset = state().assets.single { it.id == id }

    private fun openTab(tab: String) = host.openOnSampleNetwork(tab)

    /**
     * Gives up after 10,000 ms, and compose.waitUntil then throws and fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** Screen point of a node's centre: the schematic opens at zoom 0.85 with its origin at (20, 30) px. */
    private fun nodeCenter(id: String): Offset = asset(id).let {
        // The offsets 68 and 31 move from the stored position to the node's centre in diagram
        // units, then scale and origin are applied. For asset_mtk_core at diagramX 90, x = (90 +
        // 68) × 0.85 + 20 = 154.3 px.
        Offset((it.diagramX.toFloat() + 68f) * 0.85f + 20f, (it.diagramY.toFloat() + 31f) * 0.85f + 30f)
    }

    private fun canvas() = compose.onNodeWithTag("schematic_diagram_canvas")

    @Test
    fun draggingANodeSavesItsPositionAndUndoPutsItBack() {
        openTab("Diagram")
        val start = nodeCenter("asset_mtk_core")
        canvas().performTouchInput {
            down(start)
            // The two 42.5 px moves drag the node 85 px right in total.
            moveBy(Offset(42.5f, 0f))
            moveBy(Offset(42.5f, 0f))
            up()
        }
        // 85 px at zoom 0.85 are 100 diagram units.
        waitUntil { asset("asset_mtk_core").diagramX > 100.0 }
        // The start was 90, so a 100-unit drag gives 190, within 0.5.
        assertEquals(190.0, asset("asset_mtk_core").diagramX, 0.5)

        compose.onNodeWithText("Undo").performClick()
        // Undo must restore exactly 90.0, the position before the drag.
        waitUntil { asset("asset_mtk_core").diagramX == 90.0 }
    }

    @Test
    fun fitOfAWideDiagramKeepsTheGestureZoomSoAPanOnlyMovesTheView() {
        openTab("Diagram")
        // With one node 20,000 units to the left the whole span would need a zoom far below 0.3.
        viewModel().updateAsset(asset("asset_onu_06").copy(diagramX = -20_000.0))
        waitUntil { asset("asset_onu_06").diagramX == -20_000.0 }
        compose.onNodeWithText("Fit").performClick()
        canvas().performTouchInput {
            // A horizontal drag on the canvas pans the view 200 px right.
            down(Offset(500f, 300f))
            moveBy(Offset(200f, 0f))
            up()
        }
        // Fit at zoom 0.3 puts the far node's left edge at x 0 (min y 30 at y 0); the pan moved it 200 px.
        canvas().performTouchInput { click(Offset(68f * 0.3f + 200f, (360f - 30f + 31f) * 0.3f)) }
        // The ONU trace window only opens if the click landed on asset_onu_06 where zoom 0.3 plus
        // the 200 px pan put it. This shows the drag moved the view without changing the zoom.
        compose.onNodeWithText("Trace · ONU").assertIsDisplayed()
    }

    @Test
    fun deletingALinkStitchedThroughAClosureDeletesTheStoredLink() {
        openTab("Diagram")
        // Without its Oak branch TJ-Pole-04 is a pass-through closure, so ODF → splitter is one row.
        viewModel().deleteConnection(state().connections.single { it.id == "conn_tj_pole05_c2" })
        // The test waits for the deletion to reach state before switching to the table, so the
        // table is built without the Oak branch.
        waitUntil { state().connections.none { it.id == "conn_tj_pole05_c2" } }
        compose.onNodeWithText("Table").performClick()
        // The merged row's key is "via-closure:" plus the id of its first stored link. Scrolling
        // by key brings it on screen before the click.
        compose.onNodeWithTag("connections_table").performScrollToKey("via-closure:conn_odf_tj_c1")
        compose.onNodeWithTag("delete_connection_via-closure:conn_odf_tj_c1").performClick()

        waitUntil { state().connections.none { it.id == "conn_odf_tj_c1" } }
        // Deleting the merged row removes only the link named in its key. conn_tj_spl_c1 must
        // still exist.
        assertTrue(state().connections.any { it.id == "conn_tj_spl_c1" })
    }

    @Test
    fun traceWindowMapButtonOpensTheAddLinkDialogWhichCreatesTheLink() {
        openTab("Diagram")
        canvas().performTouchInput { click(nodeCenter("asset_mtk_core")) }
        // Free design mode has no asset action, so there is no Docs button.
        compose.onNodeWithText("Docs").assertDoesNotExist()
        // The test-tag exclusion keeps the navigation bar's Map item from matching, leaving the
        // trace window's Map button.
        compose.onNode(hasText("Map") and hasClickAction() and !hasTestTag("nav_map")).performClick()
        compose.onNodeWithText("Add connection").assertIsDisplayed()

        // The dialog starts at the router's and the switch's first free ports.
        compose.onNodeWithTag("save_connection_button").assertIsEnabled().performClick()
        // All four fields are checked: router port sfp-sfpplus1 to switch port Gi1/0/1.
        waitUntil {
            state().connections.any {
                it.fromAssetId == "asset_mtk_core" && it.fromPort == "sfp-sfpplus1" && it.toAssetId == "asset_sw_agg" && it.toPort == "Gi1/0/1"
            }
        }
    }

    @Test
    fun addLinkDialogValidatesAsItIsFilled() {
        openTab("Diagram")
        canvas().performTouchInput { click(nodeCenter("asset_mtk_core")) }
        compose.onNode(hasText("Map") and hasClickAction() and !hasTestTag("nav_map")).performClick()
        // The router as destination too: the dialog refuses a link to itself.
        compose.onAllNodesWithText("CCR2004-North-Core")[1].performClick()
        compose.onNodeWithText("Cannot connect an asset to itself (CCR2004-North-Core).").assertExists()
        // Save stays disabled while the self-link error is shown.
        compose.onNodeWithTag("save_connection_button").assertIsNotEnabled()
    }

    @Test
    fun traceWindowEditButtonOpensTheNodeEditorWhichSavesTheNode() {
        openTab("Diagram")
        canvas().performTouchInput { click(nodeCenter("asset_sw_agg")) }
        compose.onNode(hasText("Edit") and hasClickAction()).performClick()
        compose.onNodeWithTag("monitor_record_editor").assertExists()
        // The field is found by the text it currently shows, the switch's old name, and its
        // content is replaced.
        compose.onNode(hasSetTextAction() and hasText("CBS350-North-Mgmt")).performTextReplacement("CBS350-Renamed")
        compose.onNodeWithText("Save").performClick()

        waitUntil { asset("asset_sw_agg").name == "CBS350-Renamed" }
    }

    @Test
    fun longPressOnANodeOffersDelete() {
        openTab("Diagram")
        canvas().performTouchInput { down(nodeCenter("asset_sw_agg")) }
        // Holding for 1,000 ms on the test clock before lifting makes the touch a long press
        // instead of a click.
        compose.mainClock.advanceTimeBy(1_000)
        canvas().performTouchInput { up() }
        compose.onNodeWithTag("monitor_record_dialog").assertExists()
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()

        waitUntil { state().assets.none { it.id == "asset_sw_agg" } }
    }

    /** A Compose dialog with a text field idles under Robolectric only at 320 dp; at xhdpi the OLT is on screen. */
    @Test
    @Config(qualifiers = "w320dp-h640dp-xhdpi")
    fun guidedBranchSetupSavesASplitterOnCoreThreeThenAnOnuBehindIt() {
        // Guided mode adds the Docs action that free design mode lacks.
        host.openOnSampleNetwork("Diagram", mode = "guided")
        canvas().performTouchInput { click(nodeCenter("asset_olt_north")) }
        compose.onNode(hasText("Docs") and hasClickAction()).performClick()
        // Each dropdown is found by the value it currently shows, scrolled into view, opened, and
        // then set to the option.
        fun choose(current: String, option: String) {
            compose.onNode(hasText(current) and hasClickAction()).performScrollTo().performClick()
            compose.onNode(hasText(option) and hasClickAction()).performClick()
        }
        // Waiting for an asset with the typed name makes the next step start only after the save
        // has reached state.
        fun continueWith(name: String) {
            compose.onNode(hasSetTextAction() and hasText("Name")).performScrollTo().performTextInput(name)
            compose.onNodeWithTag("guided_branch_continue").performClick()
            waitUntil { state().assets.any { it.name == name } }
        }
        choose("Choose", "PON 0/2")
        choose("Core 1 · Blue", "Core 3 · Green")
        continueWith("SPL-Branch")
        // From the new splitter: an ONU on a drop cable, whose cores are 1 and 2.
        choose("Choose", "OUT-1")
        choose("Splitter", "ONU")
        continueWith("ONU-Branch")
        val onu = state().assets.single { it.name == "ONU-Branch" }
        // single() also proves the new ONU has exactly one incoming link, and that link's core
        // must be 1.
        assertEquals(1L, state().connections.single { it.toAssetId == onu.id }.fiberCoreNumber)
    }

    @Test
    fun cableInTheLinkTableOpensCoreTerminationWhichAddsASplice() {
        openTab("Diagram")
        compose.onNodeWithText("Table").performClick()
        // The cable cell's tag is "connection_cable_" plus the connection id.
        compose.onNodeWithTag("connection_cable_conn_spl_onu_01").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("TJ-Drop-4091")
        compose.onNode(hasText("Save") and hasClickAction()).performClick()

        waitUntil { state().assets.any { it.name == "TJ-Drop-4091" } }
        // Saving a cable name through core termination creates a new asset whose parsed type is
        // TJ_CLOSURE.
        assertEquals(AssetType.TJ_CLOSURE, state().assets.single { it.name == "TJ-Drop-4091" }.parsedType)
    }
}
