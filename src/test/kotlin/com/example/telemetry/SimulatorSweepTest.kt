/*
 * Runs the engine's pollSweep in simulator mode over a fixed lab of one router, one OLT, one
 * switch and six ONUs, each ONU with one subscriber, and checks what each SimulatorScenario
 * yields. sweep can hand the four reading maps of an earlier result back as the previous readings,
 * so a later scenario can carry them over. offline() reduces a result to the ids of ONUs whose
 * reading is not online. The engine is built once per test instance and reused by every sweep in
 * the test.
 */
package com.example.telemetry

import com.example.model.AssetType
import com.example.model.MetricValue
import com.example.model.MonitoringConnectivityState
import com.example.model.NetworkAsset
import com.example.model.SimulatorScenario
import com.example.model.SubscriberRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: the lab simulator sweep, one scenario at a time. */
@RunWith(RobolectricTestRunner::class)
class SimulatorSweepTest {
    private val assets = listOf(
        NetworkAsset(id = "rtr", assetType = AssetType.MIKROTIK_ROUTER.name),
        NetworkAsset(id = "olt", assetType = AssetType.OLT.name),
        NetworkAsset(id = "sw", assetType = AssetType.MANAGED_SWITCH.name),
    ) + (0 until 6).map { NetworkAsset(id = "onu$it", assetType = AssetType.ONU.name) }
    /**
     * Subscriber i is tied to onu i and to PPPoE user i, for example sub2 → onu2 → user2.
     */
    private val subscribers = (0 until 6).map { SubscriberRecord(id = "sub$it", onuAssetId = "onu$it", pppoeUsername = "user$it") }
    private val engine = TelemetryTestNetwork.engine()

    /**
     * With no previous result, all four previous maps are empty. Connections are empty and the
     * focused asset is null.
     */
    private fun sweep(scenario: SimulatorScenario, previous: TelemetrySweepResult? = null) = runBlocking {
        engine.pollSweep(
            assets, emptyList(), subscribers, null, simulatorMode = true, scenario = scenario,
            previousRouters = previous?.routerReadings.orEmpty(), previousOlts = previous?.oltReadings.orEmpty(),
            previousSwitches = previous?.switchReadings.orEmpty(), previousOnus = previous?.onuReadings.orEmpty(),
        )
    }

    private fun TelemetrySweepResult.offline() = onuReadings.filterValues { !it.online }.keys

    @Test
    fun everyScenarioGivesItsReadings() {
        val healthy = sweep(SimulatorScenario.HEALTHY_BRANCH)
        assertEquals(MonitoringConnectivityState.SIMULATOR_ACTIVE, healthy.connectivityState)
        assertEquals(emptySet<String>(), healthy.offline())
        assertEquals(5, healthy.routerReadings.getValue("rtr").activePppoeSessions.size)
        assertEquals(6, healthy.oltReadings.getValue("olt").onuReadings.size)
        assertEquals(4, healthy.switchReadings.getValue("sw").ports.size)
        // The cast fails if onu4's optical reading is not Available. Passing "$weak" as the
        // message puts the actual dBm value into a failure report.
        val weak = (healthy.onuReadings.getValue("onu4").rxOpticalDbm as MetricValue.Available).value
        assertTrue("$weak", weak < -25.9)

        val powerLoss = sweep(SimulatorScenario.SINGLE_ONU_POWER_LOSS)
        assertEquals(setOf("onu2"), powerLoss.offline())
        assertEquals(MetricValue.Available("DyingGasp (Power Failure)"), powerLoss.onuReadings.getValue("onu2").disconnectReason)
        // The alarm text is compared whole, so a change in severity, count, cause wording or PON
        // label breaks this check.
        assertEquals(listOf("MINOR: 1 ONU DyingGasp on PON 0/1"), powerLoss.oltReadings.getValue("olt").alarms)

        val cut = sweep(SimulatorScenario.SHARED_SPLITTER_CUT)
        assertEquals(setOf("onu0", "onu1", "onu2", "onu3"), cut.offline())
        // single() also proves the splitter cut raises exactly one alarm on the OLT.
        assertTrue(cut.oltReadings.getValue("olt").alarms.single().startsWith("MAJOR: 4 ONUs LOSi"))

        val pppoe = sweep(SimulatorScenario.PPPOE_AUTH_OUTAGE)
        assertEquals(emptySet<String>(), pppoe.offline())
        assertEquals(0, pppoe.routerReadings.getValue("rtr").activePppoeSessions.size)

        // VPN/LAN loss keeps the last readings and reports the network unavailable.
        val lost = sweep(SimulatorScenario.VPN_LAN_LOSS, previous = cut)
        assertEquals(MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE, lost.connectivityState)
        // assertSame requires the very map instances from `cut`, not equal copies.
        assertSame(cut.onuReadings, lost.onuReadings)
        assertSame(cut.routerReadings, lost.routerReadings)
    }
}
