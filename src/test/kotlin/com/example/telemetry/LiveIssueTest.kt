/*
 * Covers LiveIssueStore as fed by DevicePollingEngine sweeps over a Huawei OLT agent, a switch
 * agent, one splitter and two ONUs. Each sweep is recorded the same way. A live sweep is taken,
 * analyzeSuspectedFaults runs on its ONU readings, and assets, sweep, fault areas and start and
 * end times go to store.record. The first test changes agent values between three sweeps and
 * watches issues open and resolve by id. The second checks that issues are kept per account id and
 * that the posted notification's tap intent parses back to the same link.
 */
package com.example.telemetry

import android.Manifest
import android.app.NotificationManager
import com.example.devices.SnmpAgentStandIn.Value
import com.example.domain.TopologyTraceEngine
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.security.DeviceCredentials
import com.example.telemetry.TelemetryTestNetwork.DOWN_CAUSE
import com.example.telemetry.TelemetryTestNetwork.HUAWEI_PON
import com.example.telemetry.TelemetryTestNetwork.HUAWEI_PON_IF
import com.example.telemetry.TelemetryTestNetwork.RUN_STATUS
import com.example.telemetry.TelemetryTestNetwork.device
import com.example.telemetry.TelemetryTestNetwork.engine
import com.example.telemetry.TelemetryTestNetwork.link
import com.example.telemetry.TelemetryTestNetwork.liveSweep
import com.example.telemetry.TelemetryTestNetwork.onu
import com.example.telemetry.TelemetryTestNetwork.splitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs: live issues from each sweep, the per-account store, its notifications and their link back. */
@RunWith(RobolectricTestRunner::class)
class LiveIssueTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by both tests; the ONUs are keyed by the PON interface indexes .1 and .2, so the
     * agent's rows for those indexes map to them.
     */
    private val spl = splitter("spl")
    private val onu1 = onu("onu1", "$HUAWEI_PON_IF.1")
    private val onu2 = onu("onu2", "$HUAWEI_PON_IF.2")

    /**
     * The OLT's PON feeds the splitter and each splitter output feeds one ONU, so both ONUs sit on
     * one branch.
     */
    private fun network(olt: NetworkAsset) = listOf(link(olt, HUAWEI_PON, spl), link(spl, "OUT-1", onu1, "PON-RX"), link(spl, "OUT-2", onu2, "PON-RX"))

    /** One sweep recorded as the view model does: readings, then suspected faults, then the store. */
    private fun DevicePollingEngine.sweepInto(store: LiveIssueStore, assets: List<NetworkAsset>, connections: List<PortConnection>) {
        // startedAtMs is taken before the sweep and nowMs after it, so the store gets the whole
        // span, and nowMs also sets reading freshness for the fault analysis.
        val startedAtMs = System.currentTimeMillis()
        val sweep = liveSweep(assets, connections)
        val nowMs = System.currentTimeMillis()
        store.record(assets, sweep, TopologyTraceEngine.analyzeSuspectedFaults(assets, emptyList(), connections, sweep.onuReadings, nowMs), startedAtMs, nowMs)
    }

    /**
     * Ids of issues not yet resolved; resolved ones stay in issues with resolvedAtMs set, which
     * the end of the first test relies on.
     */
    private fun LiveIssueStore.open() = issues.value.filter { it.resolvedAtMs == null }.map { it.id }.toSet()

    @Test
    fun issuesOpenAndResolveOverSuccessiveSweeps() {
        val huawei = TelemetryTestNetwork.huaweiAgent(ont2Status = 2, ont2Cause = 13)
        // Started and closed at once, so nothing answers on its port from the first sweep on.
        var switchAgent = TelemetryTestNetwork.switchAgent().also { it.close() }
        try {
            val olt = device("olt", AssetType.OLT, ConnectionMethod.SNMP_V2C, huawei.port, pons = HUAWEI_PON)
            val sw = device("sw", AssetType.MANAGED_SWITCH, ConnectionMethod.SNMP_V2C, switchAgent.port)
            val engine = engine(DeviceCredentials("olt", snmpCommunity = "olt-read"), DeviceCredentials("sw", snmpCommunity = "switch-read"))
            val store = LiveIssueStore(app, "acct-detector")

            // Sweep 1: onu2 reports a dying gasp; the switch misses its first check.
            engine.sweepInto(store, listOf(olt, sw, spl, onu1, onu2), network(olt))
            // One missed check opens no issue for the switch yet; only onu2's power loss is open.
            assertEquals(setOf("POWER_LOSS:onu2"), store.open())

            // Sweep 2: the switch misses again, and both ONUs under the splitter lose signal.
            listOf(1, 2).forEach {
                huawei.put("$RUN_STATUS.$HUAWEI_PON_IF.$it", Value.Integer(2))
                huawei.put("$DOWN_CAUSE.$HUAWEI_PON_IF.$it", Value.Integer(2))
            }
            engine.sweepInto(store, listOf(olt, sw, spl, onu1, onu2), network(olt))
            // The branch id is not fixed, so it is found by kind, and single also proves there is
            // only one branch issue.
            val branch = store.issues.value.single { it.kind == LiveIssueKind.FIBER_BRANCH }
            // A second missed check opens DEVICE_UNREACHABLE for the switch, and onu2's power-loss
            // issue is no longer open once the branch issue covers it.
            assertEquals(setOf("DEVICE_UNREACHABLE:sw", branch.id), store.open())
            assertEquals(setOf("onu1", "onu2"), branch.affectedIds)

            // Sweep 3: the switch answers and the ONUs are back online.
            switchAgent = TelemetryTestNetwork.switchAgent()
            listOf(1, 2).forEach { huawei.put("$RUN_STATUS.$HUAWEI_PON_IF.$it", Value.Integer(1)) }
            engine.sweepInto(store, listOf(olt, sw.copy(managementPort = switchAgent.port.toLong()), spl, onu1, onu2), network(olt))
            // Nothing is open, and all three issues are kept as resolved instead of being dropped.
            assertEquals(emptySet<String>(), store.open())
            assertEquals(
                setOf("POWER_LOSS:onu2", "DEVICE_UNREACHABLE:sw", branch.id),
                store.issues.value.filter { it.resolvedAtMs != null }.map { it.id }.toSet(),
            )
        } finally {
            huawei.close()
            switchAgent.close()
        }
    }

    @Test
    fun storeKeepsIssuesPerAccountAndItsNotificationLinksBack(): Unit = TelemetryTestNetwork.huaweiAgent(ont2Status = 2, ont2Cause = 13).use { huawei ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val olt = device("olt", AssetType.OLT, ConnectionMethod.SNMP_V2C, huawei.port, pons = HUAWEI_PON)
        val engine = engine(DeviceCredentials("olt", snmpCommunity = "olt-read"))
        engine.sweepInto(LiveIssueStore(app, "acct-a"), listOf(olt, spl, onu1, onu2), network(olt))

        // Issues are kept per account: a new store for the account reads them back, another account has none.
        val issue = LiveIssueStore(app, "acct-a").issues.value.single()
        assertEquals("POWER_LOSS:onu2", issue.id)
        assertEquals(emptyList<LiveIssue>(), LiveIssueStore(app, "acct-b").issues.value)

        val manager = app.getSystemService(NotificationManager::class.java)
        // The notification is looked up by a tag that joins account, issue id and open time with
        // slashes, plus the store's notification id.
        val posted = shadowOf(manager).getNotification("acct-a/${issue.id}/${issue.openedAtMs}", 341)
        assertEquals(LiveIssueKind.POWER_LOSS.title, shadowOf(posted).contentTitle)
        val tapped = shadowOf(posted.contentIntent).savedIntent
        assertTrue(tapped.dataString!!, tapped.dataString!!.startsWith("networkmanager://fault/"))
        // linkFrom recovers account, issue id and open time from the tapped intent; with its
        // action cleared, the same intent yields null, so the action is required too.
        assertEquals(LiveIssueLink("acct-a", "POWER_LOSS:onu2", issue.openedAtMs), LiveIssueStore.linkFrom(tapped))
        assertNull(LiveIssueStore.linkFrom(tapped.setAction(null)))
    }
}
