/*
 * Drives the Map tab through the shell that ShellHost composes: tapping a pin and choosing Trace
 * should start a downstream trace and leave the map; moving a pin should change the stored
 * longitude, and map_undo should restore it; MapLocationButton should hand back its starting
 * point. The first two tests share openMapTab, which seeds the repository for host.uid before
 * showing the shell. They then tap at a fixed offset from the pin layer's centre. Where timing
 * matters, results are read from the view model's uiState rather than from the screen.
 */
package com.example.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.ShellHost
import com.example.data.remote.FirestoreTopologyRepository
import com.example.model.NetworkAsset
import com.example.model.TraceDirection
import com.example.ui.screens.MapLocationButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Map tab (issue 7) as the signed-in shell shows it. The network holds one placed OLT (the map
 * fits to it, so its pin stands at the map's centre) and one ONU with no location (no pin).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapTabTest {
    @get:Rule
    val host = ShellHost("field.tester@example.net", "Field Tester")
    /**
     * Getters rather than stored values, so each use reads host's state again after the rule has
     * set it up.
     */
    private val compose get() = host.compose
    private val model get() = host.viewModel()

    private fun openMapTab() {
        runBlocking {
            // Writes through a repository bound to host.uid, the same user the shell is shown for,
            // so the wait below can see both assets arrive in the view model.
            val repository = FirestoreTopologyRepository(compose.activity, host.uid)
            // initialize must succeed before any upsert; getOrThrow turns a failed Result into an
            // immediate test failure instead of a later timeout.
            repository.initialize().getOrThrow()
            repository.upsertAsset(
                NetworkAsset(id = "olt_a", name = "OLT North", assetType = "OLT", latitude = 23.7, longitude = 90.4, locationKnown = true),
                isNew = true
            ).getOrThrow()
            // The ONU has locationKnown = false and no coordinates, so it counts as an asset but
            // gets no pin; the text check below expects 1 of the 2.
            repository.upsertAsset(
                NetworkAsset(id = "onu_b", name = "ONU unplaced", assetType = "ONU", locationKnown = false),
                isNew = true
            ).getOrThrow()
        }
        host.showShell()
        // Both conditions are needed: the nav item must be composed before it can be clicked, and
        // both seeded assets must be in uiState or the asset count text would differ.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasTestTag("nav_map")).fetchSemanticsNodes().isNotEmpty() &&
                model.uiState.value.assets.size == 2
        }
        compose.onNodeWithTag("nav_map").performClick()
        // Confirms the unplaced ONU was left out before tapThePin relies on a single pin at the
        // centre.
        compose.onNodeWithText("1 assets on the map.").assertExists()
    }

    /** Taps the pin head of the one placed asset: 23 dp above its tip at the centre. */
    private fun tapThePin() = compose.onNodeWithTag("field_map_pins").performTouchInput {
        // Offset is in the pins node's own pixels; 23.dp.toPx() converts at the configured
        // density, so the tap lands on the head at any screen density.
        click(Offset(centerX, centerY - 23.dp.toPx()))
    }

    @Test
    fun tappingAPinTracesFromItAndTheShellShowsTheTraceTab() {
        openMapTab()
        tapThePin()
        compose.onNodeWithTag("map_pin_card").assertExists()
        compose.onNodeWithText("OLT North").assertExists()
        // The ancestor check limits the match to the card's own Trace button, so another node with
        // the same text cannot make onNode ambiguous.
        compose.onNode(hasText("Trace") and hasAnyAncestor(hasTestTag("map_pin_card"))).performClick()
        // Tracing from the OLT runs downstream; once the trace is set, field_map must be gone,
        // which shows the shell switched away from Map.
        compose.waitUntil(10_000) { model.uiState.value.activeTrace != null }
        assertEquals(TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS, model.uiState.value.activeTrace?.direction)
        compose.onNodeWithTag("field_map").assertDoesNotExist()
    }

    @Test
    fun aMovedPinIsSavedAndUndoPutsItBack() {
        openMapTab()
        // In MOVE_ASSET mode the pin tap picks the OLT and the next tap, 80 dp east of the centre,
        // gives its new place, so longitude should change.
        compose.onNodeWithTag("map_mode_MOVE_ASSET").performClick()
        tapThePin()
        compose.onNodeWithTag("field_map_pins").performTouchInput { click(Offset(centerX + 80.dp.toPx(), centerY)) }
        // The save is asynchronous, so the test waits on uiState before asserting; a delta of 0.0
        // then demands any exact change from 90.4.
        compose.waitUntil(10_000) { model.uiState.value.assets.first { it.id == "olt_a" }.longitude != 90.4 }
        assertNotEquals(90.4, model.uiState.value.assets.first { it.id == "olt_a" }.longitude, 0.0)

        compose.onNodeWithTag("map_undo").performClick()
        // Undo must bring back exactly the seeded 90.4.
        compose.waitUntil(10_000) { model.uiState.value.assets.first { it.id == "olt_a" }.longitude == 90.4 }
    }

    @Test
    fun theLocationPickerReturnsTheCentreOnceTheMapIsReady() {
        var picked: String? = null
        // Composes the button alone instead of the shell; the lambda keeps whatever the picker
        // hands back.
        compose.setContent { MapLocationButton("23.7, 90.4") { picked = it } }
        compose.onNodeWithText("Pick on map").performClick()
        // The test waits for Use this point to be enabled, which the test name ties to the map
        // being ready.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Use this point") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Use this point").performClick()
        // The starting text 23.7, 90.4 comes back as the centre, written with seven decimals.
        assertEquals("23.7000000, 90.4000000", picked)
    }
}
