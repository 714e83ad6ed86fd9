/*
 * Checks TopologyTraceEngine against the topology that SampleTopologySeeder builds, so every id
 * used here is one of its seeded ids. The trace functions take assets, cables, connections and
 * subscribers as lists. They return hops with ports, cables and cores, plus downstream ONUs and
 * subscribers, or a stop at a splice whose join is not recorded. validateConnection checks a
 * proposed port pairing against the existing connections. analyzeSuspectedFaults groups fresh
 * offline ONU readings by the splitter and cable they share.
 */
package com.example.domain

import com.example.data.remote.SampleTopologySeeder
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.OnuReading
import com.example.model.ReadingSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TopologyTraceEngineTest {
    /**
     * Built once per test instance; no test changes it, so all of them read the same seeded plant.
     */
    private val sample = SampleTopologySeeder.buildSampleTopology("uid", emptyList())
    /**
     * first throws when the id is missing, so a renamed seed id fails here instead of yielding an
     * empty trace.
     */
    private fun asset(id: String) = sample.assets.first { it.id == id }

    @Test
    fun upstreamFromOnuWalksThePlantToTheRouter() {
        val trace = TopologyTraceEngine.traceUpstream(
            asset("asset_onu_01"), sample.assets, sample.cables, sample.connections, sample.subscribers
        )
        // Hops run from the starting ONU upward through splitter, splice joint, ODF and OLT,
        // ending at the core router.
        assertEquals(
            listOf("asset_onu_01", "asset_spl_04", "asset_tj_04", "asset_odf_01", "asset_olt_north", "asset_mtk_core"),
            trace.hops.map { it.asset.id }
        )
        // The first hop is the ONU itself, entered at its PON-RX port over its drop cable on core
        // 1.
        val first = trace.hops.first()
        assertEquals("PON-RX", first.ingressPort)
        assertEquals("cable_drop_01", first.viaCable?.id)
        assertEquals(1, first.fiberCoreNumber)
        assertFalse(trace.stoppedAtUnrecordedSplice)
        // An upstream trace also reports who hangs below its start: here only the subscriber on
        // this ONU.
        assertEquals(listOf("sub_4091"), trace.downstreamSubscribers.map { it.id })
        // The splitter's Out port is the output that the traced path leaves by (ONU 2 hangs on OUT-2).
        val fromSecond = TopologyTraceEngine.traceUpstream(
            asset("asset_onu_02"), sample.assets, sample.cables, sample.connections, sample.subscribers
        )
        // single fails if the splitter shows up twice in either trace, so this also proves each
        // trace passes it once.
        assertEquals(listOf("OUT-1", "OUT-2"), listOf(trace, fromSecond).map { t -> t.hops.single { it.asset.id == "asset_spl_04" }.egressPort })
    }

    @Test
    fun upstreamStopsAtAnUnrecordedSplice() {
        val trace = TopologyTraceEngine.traceUpstream(
            asset("asset_onu_06"), sample.assets, sample.cables, sample.connections, sample.subscribers
        )
        // The walk halts at the splice joint with no recorded join and names that joint as
        // stoppingAsset.
        assertTrue(trace.stoppedAtUnrecordedSplice)
        assertEquals("asset_tj_east_09", trace.stoppingAsset?.id)
    }

    @Test
    fun downstreamFromOltReachesEveryFedOnuAndSubscriber() {
        val trace = TopologyTraceEngine.traceDownstream(
            asset("asset_olt_north"), null, sample.assets, sample.cables, sample.connections, sample.subscribers
        )
        // Compared as sets so the order of reaching them does not matter; onu_06 and its
        // subscriber are not among them.
        assertEquals((1..5).map { "asset_onu_0$it" }.toSet(), trace.downstreamOnus.map { it.id }.toSet())
        assertEquals((4091..4095).map { "sub_$it" }.toSet(), trace.downstreamSubscribers.map { it.id }.toSet())
        assertFalse(trace.stoppedAtUnrecordedSplice)
    }

    @Test
    fun linkValidationAcceptsAFreePortAndRefusesAUsedOne() {
        val splitter = asset("asset_spl_04")
        val onu = NetworkAsset(id = "asset_onu_new", name = "ONU-new", assetType = "ONU")
        val drop = FiberCable(id = "cable_new", coreCount = 2, fromAssetId = splitter.id, toAssetId = onu.id)
        // Splitter, ONU, cable and core are the same in both calls, and only the splitter port
        // differs. The outcome therefore turns on whether an existing connection already uses that
        // port: OUT-1 carries onu_01's link and OUT-5 is free.
        val free = TopologyTraceEngine.validateConnection(splitter, "OUT-5", onu, "PON-RX", drop, 1, sample.connections)
        val used = TopologyTraceEngine.validateConnection(splitter, "OUT-1", onu, "PON-RX", drop, 1, sample.connections)
        assertTrue(free.isValid)
        assertFalse(used.isValid)
        // The refusal names the busy port.
        assertTrue(used.errorMessage!!.contains("OUT-1"))
    }

    /**
     * Every reading shares one OLT, PON label and LIVE_LAN source; only ONU id, online flag and
     * observation time vary.
     */
    private fun reading(onu: String, online: Boolean, at: Long) =
        OnuReading(onu, "SN-$onu", "asset_olt_north", "PON 0/1", online, at, ReadingSource.LIVE_LAN)

    @Test
    fun freshOfflineOnusOnOneBranchPointAtTheirSplitter() {
        // A fixed clock, so each reading's age is exact: 1, 2 and 3 seconds.
        val now = 10_000_000L
        val readings = listOf(
            reading("asset_onu_01", false, now - 1_000),
            reading("asset_onu_02", false, now - 2_000),
            reading("asset_onu_03", false, now - 3_000),
            reading("asset_onu_04", true, now - 1_000)
        ).associateBy { it.onuAssetId }
        // onu_04 is online, so three of the four ONUs under the splitter are offline, and the
        // analysis still yields one area at that splitter and its distribution cable.
        val areas = TopologyTraceEngine.analyzeSuspectedFaults(sample.assets, sample.cables, sample.connections, readings, now)
        val area = areas.single()
        assertEquals("asset_spl_04", area.sharedAsset.id)
        assertEquals("cable_dist_12c", area.sharedCable?.id)
        assertEquals(setOf("asset_onu_01", "asset_onu_02", "asset_onu_03"), area.affectedOnuIds)
        // The total counts every ONU mapped under the splitter, online or not: 3 affected of 4.
        assertEquals(4, area.totalMappedOnusOnBranch)

        // The same drops seen more than five minutes ago are no evidence.
        val stale = readings.mapValues { it.value.copy(observedAtMs = now - 10 * 60 * 1000L) }
        assertTrue(TopologyTraceEngine.analyzeSuspectedFaults(sample.assets, sample.cables, sample.connections, stale, now).isEmpty())
    }
}
