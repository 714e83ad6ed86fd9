/*
 * Exercises FirestoreTopologyRepository under Robolectric with the application context. Each test
 * builds a repository for one account id and calls initialize before any other call, then checks
 * the network it exposes. Edits are read back through a newly built repository for the same id,
 * which shows the data outlives the object that wrote it and that another id sees none of it. The
 * demo load and the cascade on deletion are checked through network.value after each call.
 */
package com.example.data.remote

import com.example.model.NetworkAsset
import com.example.model.StatusSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirestoreTopologyRepositoryTest {
    /**
     * A getter, so each use asks Robolectric for the application of the test now running instead
     * of holding one instance from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun editSurvivesANewRepositoryOnTheSameAccountAndMovesTheRevision() = runBlocking {
        val repository = FirestoreTopologyRepository(context, "uid-a")
        val first = repository.initialize().getOrThrow()
        repository.upsertAsset(NetworkAsset(name = "OLT-1", assetType = "OLT", popId = "pop_main"), isNew = true).getOrThrow()

        val reopened = FirestoreTopologyRepository(context, "uid-a").initialize().getOrThrow()
        assertEquals(listOf("OLT-1"), reopened.assets.map { it.name })
        // Exactly one write happened between the two initialize calls, and the revision moved by
        // exactly one, so initialize itself does not advance it.
        assertEquals(first.revision + 1, reopened.revision)
        assertTrue(FirestoreTopologyRepository(context, "uid-b").initialize().getOrThrow().assets.isEmpty())
    }

    @Test
    fun demoNetworkLoadsOnlyIntoAnEmptyNetwork() = runBlocking {
        val repository = FirestoreTopologyRepository(context, "uid-demo")
        repository.initialize().getOrThrow()
        repository.loadDemoNetwork().getOrThrow()

        val network = repository.network.value!!
        assertEquals(14, network.assets.size)
        assertEquals(9, network.cables.size)
        assertEquals(12, network.connections.size)
        assertEquals(6, network.subscribers.size)
        // Demo devices keep no management address, so nothing polls them.
        assertTrue(network.assets.all { it.managementAddress == null })
        // The second load is refused because the first filled the network; only an empty network
        // accepts the demo.
        assertTrue(repository.loadDemoNetwork().isFailure)
    }

    @Test
    fun deletingAnOnuTakesItsCableLinkSubscriberAndSnapshotsAlong() = runBlocking {
        val repository = FirestoreTopologyRepository(context, "uid-delete")
        repository.initialize().getOrThrow()
        repository.loadDemoNetwork().getOrThrow()
        repository.saveSnapshots(listOf(StatusSnapshot(id = "snap_1", targetId = "asset_onu_01"))).getOrThrow()

        repository.deleteAsset("asset_onu_01").getOrThrow()

        val network = repository.network.value!!
        assertFalse(network.assets.any { it.id == "asset_onu_01" })
        assertFalse(network.cables.any { it.id == "cable_drop_01" })
        assertFalse(network.connections.any { it.id == "conn_spl_onu_01" })
        // sub_4091 is gone because it hangs on the deleted ONU; the other five subscribers stay in
        // their order.
        assertEquals(listOf("sub_4092", "sub_4093", "sub_4094", "sub_4095", "sub_4096"), network.subscribers.map { it.id })
        assertTrue(network.snapshots.isEmpty())
        // 14 demo assets minus the one ONU: the cascade removes the cable, link, subscriber and
        // snapshot but no further asset.
        assertEquals(13, network.assets.size)
    }
}
