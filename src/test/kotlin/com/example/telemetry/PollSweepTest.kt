/*
 * Runs DevicePollingEngine live sweeps against four local agents at once: a RouterOS API router, a
 * Huawei SNMP OLT, an SNMP switch and a VSOL Telnet OLT. A splitter and three ONUs are tied to OLT
 * ports by connections. The first test checks per-device readings and ONU readings matched by
 * interface or EPON identifier. It also checks rates computed from counter change against the
 * previous sweep passed in, and what survives when a device goes silent or an ONU leaves the
 * topology. The second test discovers ONUs on one PON through discoverPonOnus.
 */
package com.example.telemetry

import com.example.devices.SnmpAgentStandIn.Value
import com.example.domain.OltDriver
import com.example.domain.ServingPon
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.MetricValue
import com.example.model.MonitoringConnectivityState
import com.example.security.DeviceCredentials
import com.example.telemetry.TelemetryTestNetwork.HUAWEI_PON
import com.example.telemetry.TelemetryTestNetwork.HUAWEI_PON_IF
import com.example.telemetry.TelemetryTestNetwork.device
import com.example.telemetry.TelemetryTestNetwork.engine
import com.example.telemetry.TelemetryTestNetwork.link
import com.example.telemetry.TelemetryTestNetwork.liveSweep
import com.example.telemetry.TelemetryTestNetwork.onu
import com.example.telemetry.TelemetryTestNetwork.splitter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs: the live sweep over a small network of device stand-ins, and ONU discovery on one PON. */
@RunWith(RobolectricTestRunner::class)
class PollSweepTest {
    @Test
    fun sweepReadsEveryDeviceAndItsLinkedOnus() {
        val router = TelemetryTestNetwork.mikroTikApi()
        val huawei = TelemetryTestNetwork.huaweiAgent()
        val switchAgent = TelemetryTestNetwork.switchAgent()
        val vsol = TelemetryTestNetwork.vsolCli()
        // All four agents are closed in finally, so a failed assertion still frees their ports.
        try {
            val rtr = device("rtr", AssetType.MIKROTIK_ROUTER, ConnectionMethod.ROUTEROS_API, router.port)
            val olt = device("olt", AssetType.OLT, ConnectionMethod.SNMP_V2C, huawei.port, pons = HUAWEI_PON)
            val sw = device("sw", AssetType.MANAGED_SWITCH, ConnectionMethod.SNMP_V2C, switchAgent.port)
            val vsolOlt = device("vsol", AssetType.OLT, ConnectionMethod.OLT_TELNET, vsol.port, OltDriver.VSOL_EPON, pons = "PON 0/1")
            val spl = splitter("spl")
            val onu1 = onu("onu1", "$HUAWEI_PON_IF.1")
            val onu2 = onu("onu2", "$HUAWEI_PON_IF.2")
            // onu3 is matched to the VSOL OLT by an EPON identifier, the form the VSOL inventory
            // rows use.
            val onu3 = onu("onu3", "EPON0/1:1")
            val assets = listOf(rtr, olt, sw, vsolOlt, spl, onu1, onu2, onu3)
            val connections = listOf(
                link(olt, HUAWEI_PON, spl), link(spl, "OUT-1", onu1, "PON-RX"), link(spl, "OUT-2", onu2, "PON-RX"),
                link(vsolOlt, "PON 0/1", onu3, "PON-RX"),
            )
            val engine = engine(
                DeviceCredentials("rtr", "monitor", "router-secret"),
                DeviceCredentials("olt", snmpCommunity = "olt-read"),
                DeviceCredentials("sw", snmpCommunity = "switch-read"),
                DeviceCredentials("vsol", "admin", "olt-secret"),
            )

            val first = engine.liveSweep(assets, connections)
            // Every device answered, and the sweep reports active LAN monitoring.
            assertEquals(mapOf("rtr" to true, "olt" to true, "sw" to true, "vsol" to true), first.deviceReachability)
            assertEquals(MonitoringConnectivityState.ACTIVE_LAN, first.connectivityState)
            val routerReading = first.routerReadings.getValue("rtr")
            assertEquals(MetricValue.Available(75), routerReading.memoryUsedPercent)
            assertEquals("100.64.0.2", routerReading.activePppoeSessions.single().ipv4Address)
            val switchReading = first.switchReadings.getValue("sw")
            assertEquals(MetricValue.Available("1d 1h"), switchReading.uptimeLabel)
            assertEquals(listOf("Gi1/0/1" to "1Gbps", "Gi1/0/2" to "100Mbps"), switchReading.ports.map { it.portName to it.speedLabel })
            assertEquals(listOf(true, false), switchReading.ports.map { it.linkUp })
            assertEquals(MetricValue.Available(-21.5), first.onuReadings.getValue("onu1").rxOpticalDbm)
            // Exactly the three linked ONUs get readings, two from the Huawei OLT and one from the
            // VSOL OLT.
            assertEquals(setOf("onu1", "onu2", "onu3"), first.onuReadings.keys)
            // The VSOL ONU table carries optical power, fiber length and learned MACs in their own fields.
            val vsolRow = first.oltReadings.getValue("vsol").inventory.single { it.identifier == "EPON0/1:1" }
            assertEquals(-23.4, vsolRow.rxDbm!!, 0.001)
            assertEquals(1840, vsolRow.distanceMeters)
            assertEquals(setOf("90:E2:BA:00:00:07"), vsolRow.learnedMacs)
            // onu3's optical level is the VSOL row's rxDbm carried into its ONU reading.
            assertEquals(MetricValue.Available(-23.4), first.onuReadings.getValue("onu3").rxOpticalDbm)

            // Octet counters are cumulative: a rate comes only from the change since the previous poll.
            assertEquals(MetricValue.Unavailable(), switchReading.ports.first().rxMbps)
            // The pause keeps the two observation times apart, so elapsedMs below is at least 10,
            // never zero.
            Thread.sleep(10)
            // Raises interface 1's in-octet counter by 1 250 000 over the first poll. If 100 ms
            // elapsed, the rate is 1 250 000 × 8 / 100 / 1000 = 100 Mbps.
            switchAgent.put("1.3.6.1.2.1.2.2.1.10.1", Value.Counter32(126_250_000))
            // Passing first as the previous sweep gives the engine counters to subtract.
            val later = engine.liveSweep(assets, connections, first).switchReadings.getValue("sw")
            val elapsedMs = later.observedAtMs - switchReading.observedAtMs
            assertEquals(MetricValue.Available(1_250_000 * 8.0 / elapsedMs / 1_000.0), later.ports.first().rxMbps)
            // The out-octet counter did not change, so the tx rate is exactly 0.0, not
            // Unavailable.
            assertEquals(MetricValue.Available(0.0), later.ports.first().txMbps)

            // The switch goes silent and onu2 leaves the topology: the switch keeps its last good
            // reading, counts as unreachable, and onu2's reading is no longer proven.
            switchAgent.close()
            // first is passed again as the previous sweep, so the switch reading kept for the
            // silent switch is the first one.
            val second = engine.liveSweep(assets, connections.filterNot { it.toAssetId == "onu2" }, first)
            assertEquals(false, second.deviceReachability["sw"])
            assertEquals(1, second.unreachableCount)
            assertTrue(second.switchReadings.getValue("sw").reachable)
            // The kept reading still carries the first sweep's observation time, so it is the old
            // reading and not a new one.
            assertEquals(switchReading.observedAtMs, second.switchReadings.getValue("sw").observedAtMs)
            // onu2 loses its reading only because its link is filtered out; the Huawei agent is
            // still running.
            assertFalse("onu2" in second.onuReadings)
            assertTrue("onu1" in second.onuReadings)
        } finally {
            listOf(router, huawei, switchAgent, vsol).forEach { it.close() }
        }
    }

    @Test
    fun onusAreDiscoveredOnOnePon(): Unit = TelemetryTestNetwork.huaweiAgent(ont2Status = 2).use { agent ->
        val olt = device("olt", AssetType.OLT, ConnectionMethod.SNMP_V2C, agent.port)
        val engine = engine(DeviceCredentials("olt", snmpCommunity = "olt-read"))
        // The OLT asset has no pons set; the PON to scan is named in ServingPon instead.
        val found = runBlocking { engine.discoverPonOnus(ServingPon(olt, "GPON 0/1/0"), emptySet()) }
        // Results come in index order, each with the online state the agent reported.
        assertEquals(listOf("$HUAWEI_PON_IF.1" to true, "$HUAWEI_PON_IF.2" to false), found.map { it.index to it.online })
    }
}
