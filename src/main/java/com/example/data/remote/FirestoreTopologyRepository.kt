/*
 * Keeps one user's fiber network as a single PhoneNetwork value in a local store and applies every
 * edit as a whole-state transform. Each mutating method builds a function from the current network
 * to the next one and hands it to store.update through change, or through result for snapshots and
 * restores. Validation inside the transform throws, and result turns any exception other than
 * cancellation into Result.failure, so a failed check leaves the stored network as it was. Backups
 * leave snapshots out on export, and inspectBackup checks ownership, duplicate ids and references
 * before restoreBackup replaces the whole state.
 */
package com.example.data.remote

import android.content.Context
import com.example.data.local.PhoneNetwork
import com.example.data.local.PhoneNetworkCodec
import com.example.data.local.PhoneNetworkStore
import com.example.domain.GuidedPort
import com.example.domain.GuidedTopology
import com.example.domain.PortKind
import com.example.domain.TopologyTraceEngine
import com.example.domain.assignedPonIndexes
import com.example.domain.servingPon
import com.example.model.AssetType
import com.example.model.CoreTerminationEdit
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PopSite
import com.example.model.PortConnection
import com.example.model.StatusSnapshot
import com.example.model.SubscriberRecord
import com.example.model.Workspace
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * uid keys the local store, becomes owner, member and admin of a newly created workspace, and must
 * match a backup's owner before it can be inspected.
 */
class FirestoreTopologyRepository(
    context: Context,
    private val uid: String
) {
    private val store = PhoneNetworkStore(context, uid)
    /**
     * This is the store's own state flow object, so observers and exportBackup see whatever the
     * store last published.
     */
    val network: MutableStateFlow<PhoneNetwork?> = store.state

    suspend fun initialize(): Result<PhoneNetwork> = try {
        // A stored network is used if one exists. Otherwise the update keeps any network that is
        // present by the time it runs, so a concurrent creation is not replaced by a second new
        // workspace.
        val current = store.load() ?: store.update { existing ->
            existing ?: PhoneNetwork(
                workspace = Workspace(
                    id = "local_${UUID.randomUUID()}",
                    name = "BS Network Manager",
                    ownerId = uid,
                    memberUids = listOf(uid),
                    adminUids = listOf(uid)
                ),
                pops = listOf(PopSite("pop_main", "Main site", "MAIN", 0.0, 0.0))
            )
        }
        Result.success(current)
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being reported
        // as a failed result.
        throw exception
    } catch (exception: Exception) {
        Result.failure(exception)
    }

    /**
     * Assets and cables are appended without id checks. Connections are added one at a time, so
     * each proposed link is validated against the existing links plus those accepted earlier in
     * the same topology. Any failure discards the whole batch.
     */
    suspend fun saveGuidedTopology(topology: GuidedTopology): Result<Unit> = change { state ->
        val nextAssets = state.assets + topology.assets
        val nextCables = state.cables + topology.cables
        val nextConnections = state.connections.toMutableList()
        topology.connections.forEach { proposed ->
            check(nextConnections.none { it.id == proposed.id }) { "This connection already exists." }
            validateLink(proposed, nextAssets, nextCables, nextConnections)
            nextConnections += proposed
        }

        // Each new ONU with an SNMP index must not reuse an index already taken on the PON that
        // serves it. For example, if index 5 is already used on that PON, saving a second ONU with
        // index 5 fails. ONUs with no serving PON are skipped.
        topology.assets
            .filter { it.parsedType == AssetType.ONU && it.onuSnmpIndex != null }
            .forEach { onu ->
                val pon = servingPon(onu, null, nextAssets, nextConnections) ?: return@forEach
                val existing = assignedPonIndexes(
                    pon,
                    nextAssets.filterNot { it.id == onu.id },
                    nextConnections
                )
                check(onu.onuSnmpIndex !in existing) {
                    "This ONU is already assigned on ${pon.olt.name} ${pon.port}."
                }
            }

        state.copy(
            assets = nextAssets,
            cables = nextCables,
            connections = nextConnections,
            subscribers = state.subscribers + topology.subscribers
        )
    }

    suspend fun upsertAsset(asset: NetworkAsset, isNew: Boolean): Result<Unit> = change { state ->
        val normalized = asset.copy(id = asset.id.ifBlank { "asset_${UUID.randomUUID()}" })
        // When isNew is true and the id already exists, the upsert below replaces that asset
        // instead of failing.
        check(isNew || state.assets.any { it.id == normalized.id }) { "This asset is no longer available." }
        if (!isNew && normalized.parsedType == AssetType.SPLITTER) {
            // first cannot throw here because the check above has already proved that the id
            // exists.
            val previous = state.assets.first { it.id == normalized.id }
            // Existing connections are rechecked only when a splitter's port list actually
            // changes.
            if (previous.availablePorts() != normalized.availablePorts()) {
                validateSplitterResize(normalized, state.connections)
            }
        }
        state.copy(assets = state.assets.upsert(normalized) { it.id })
    }

    suspend fun deleteAsset(id: String): Result<Unit> = change { state ->
        withoutAsset(state, id)
    }

    private fun withoutAsset(state: PhoneNetwork, id: String): PhoneNetwork {
        // Deleting an asset cascades. Cables ending on it are removed, along with connections that
        // touch it or run over those cables, subscribers whose ONU it is, and snapshots that
        // target it. Pops are left unchanged.
        val removedCableIds = state.cables
            .filter { it.fromAssetId == id || it.toAssetId == id }
            .mapTo(mutableSetOf()) { it.id }
        return state.copy(
            assets = state.assets.filterNot { it.id == id },
            cables = state.cables.filterNot { it.id in removedCableIds },
            connections = state.connections.filterNot {
                it.fromAssetId == id || it.toAssetId == id || it.cableId in removedCableIds
            },
            subscribers = state.subscribers.filterNot { it.onuAssetId == id },
            snapshots = state.snapshots.filterNot { it.targetId == id }
        )
    }

    suspend fun updateSubscriber(row: SubscriberRecord): Result<Unit> = change { state ->
        check(state.subscribers.any { it.id == row.id }) { "Subscriber is no longer available." }
        state.copy(subscribers = state.subscribers.upsert(row) { it.id })
    }

    suspend fun deleteSubscriber(id: String): Result<Unit> = change { state ->
        val subscriber = state.subscribers.firstOrNull { it.id == id } ?: return@change state
        val withoutSubscriber = state.copy(subscribers = state.subscribers.filterNot { it.id == id })
        // The ONU goes as well once no other subscriber is assigned to it.
        val remainsAssigned = withoutSubscriber.subscribers.any { it.onuAssetId == subscriber.onuAssetId }
        // The ONU is kept while any other subscriber still uses it, and also when the referenced
        // asset is missing or is not an ONU.
        if (remainsAssigned || withoutSubscriber.assets.none { it.id == subscriber.onuAssetId && it.parsedType == AssetType.ONU }) {
            withoutSubscriber
        } else {
            withoutAsset(withoutSubscriber, subscriber.onuAssetId)
        }
    }

    suspend fun editCore(edit: CoreTerminationEdit): Result<Unit> = change { state ->
        applyCoreEdit(state, edit)
    }

    suspend fun upsertCable(cable: FiberCable, isNew: Boolean): Result<Unit> = change { state ->
        val normalized = cable.copy(id = cable.id.ifBlank { "cable_${UUID.randomUUID()}" })
        // As with assets, the existing-id check applies only to edits, and a new cable whose id
        // already exists replaces the old one.
        check(isNew || state.cables.any { it.id == normalized.id }) { "This cable is no longer available." }
        state.copy(cables = state.cables.upsert(normalized) { it.id })
    }

    suspend fun upsertConnection(connection: PortConnection): Result<Unit> = change { state ->
        val normalized = connection.copy(id = connection.id.ifBlank { "conn_${UUID.randomUUID()}" })
        // Validation runs against the current links before the upsert, so a rejected link leaves
        // the state as it was.
        validateLink(normalized, state.assets, state.cables, state.connections)
        state.copy(connections = state.connections.upsert(normalized) { it.id })
    }

    suspend fun deleteConnection(id: String): Result<Unit> = change { state ->
        state.copy(connections = state.connections.filterNot { it.id == id })
    }

    suspend fun addSubscriber(subscriber: SubscriberRecord): Result<Unit> = change { state ->
        val normalized = subscriber.copy(id = subscriber.id.ifBlank { "sub_${UUID.randomUUID()}" })
        // This does not check the ONU reference. A subscriber whose id already exists is replaced.
        state.copy(subscribers = state.subscribers.upsert(normalized) { it.id })
    }

    /**
     * Snapshots are left out of backups, so saving them does not move the revision.
     */
    suspend fun saveSnapshots(snapshots: List<StatusSnapshot>): Result<Unit> = result {
        store.update(SnapshotSaveTransform(snapshots))
    }

    fun exportBackup(): Pair<Long, ByteArray> {
        // This throws instead of returning a Result. The revision is paired with the encoded
        // bytes, and snapshots are cleared before encoding.
        val current = network.value ?: throw IllegalArgumentException("Open or import your network first.")
        return current.revision to PhoneNetworkCodec.encode(current.copy(snapshots = emptyList()))
    }

    /**
     * Decodes the backup and rejects it unless it is owned by uid, has a non-blank workspace id
     * and a positive revision, has unique ids within each collection, and has every cable,
     * connection and subscriber pointing at assets that exist. Pops are not checked.
     */
    fun inspectBackup(bytes: ByteArray): PhoneNetwork {
        val backup = PhoneNetworkCodec.decode(bytes)
        require(backup.workspace.ownerId == uid) { "Sign in with the FiberOps account that owns this backup." }
        require(backup.workspace.id.isNotBlank() && backup.revision > 0) { "Invalid FiberOps workspace." }
        val assetIds = backup.assets.mapTo(mutableSetOf()) { it.id }
        val cableIds = backup.cables.mapTo(mutableSetOf()) { it.id }
        val connectionIds = backup.connections.mapTo(mutableSetOf()) { it.id }
        val subscriberIds = backup.subscribers.mapTo(mutableSetOf()) { it.id }
        // Duplicates are found by comparing set sizes with list sizes. For example, three assets
        // with only two distinct ids give sizes 2 and 3, and the backup is rejected.
        require(
            assetIds.size == backup.assets.size &&
                cableIds.size == backup.cables.size &&
                connectionIds.size == backup.connections.size &&
                subscriberIds.size == backup.subscribers.size
        ) { "Backup contains duplicate records." }
        val references = backup.cables.all { it.fromAssetId in assetIds && it.toAssetId in assetIds } &&
            backup.connections.all { it.fromAssetId in assetIds && it.toAssetId in assetIds && (it.cableId == null || it.cableId in cableIds) } &&
            backup.subscribers.all { it.onuAssetId in assetIds }
        require(references) { "Backup contains incomplete network references." }
        return backup
    }

    suspend fun restoreBackup(backup: PhoneNetwork): Result<Unit> = result {
        // The whole state is replaced; only inspectBackup checks it.
        store.update(BackupRestoreTransform(backup))
    }

    suspend fun loadDemoNetwork(): Result<Unit> = change { state ->
        check(state.assets.isEmpty() && state.cables.isEmpty() && state.connections.isEmpty()) {
            "The demo network can only be loaded into an empty network."
        }
        val sample = SampleTopologySeeder.buildSampleTopology(uid, state.workspace.memberUids)
        state.copy(
            pops = sample.pops,
            assets = sample.assets.map { it.copy(managementAddress = null) },
            cables = sample.cables,
            connections = sample.connections,
            subscribers = sample.subscribers
        )
    }

    suspend fun removeDemoNetwork(): Result<Unit> = change { state ->
        val ids = demoIds()
        val remainingAssets = state.assets.filterNot { it.id in ids.assets }
        val existingAssetIds = state.assets.mapTo(mutableSetOf()) { it.id }
        val remainingAssetIds = remainingAssets.mapTo(mutableSetOf()) { it.id }
        // These are the demo asset ids actually present. Non-demo connections and subscribers that
        // touch them are also dropped so no link points at a missing asset.
        val detachedAssetIds = existingAssetIds - remainingAssetIds
        // Demo sites stay while a remaining asset still belongs to them.
        val remainingPops = state.pops.filterNot { it.id in ids.pops && remainingAssets.none { asset -> asset.popId == it.id } }
        state.copy(
            pops = remainingPops.ifEmpty { listOf(defaultPop()) },
            assets = remainingAssets,
            cables = state.cables.filterNot { it.id in ids.cables },
            connections = state.connections.filterNot {
                it.id in ids.connections || it.fromAssetId in detachedAssetIds || it.toAssetId in detachedAssetIds
            },
            subscribers = state.subscribers.filterNot {
                it.id in ids.subscribers || it.onuAssetId in detachedAssetIds
            }
        )
    }

    private fun demoIds(): DemoIds {
        val sample = SampleTopologySeeder.buildSampleTopology(uid, emptyList())
        return DemoIds(
            pops = sample.pops.mapTo(mutableSetOf()) { it.id },
            assets = sample.assets.mapTo(mutableSetOf()) { it.id },
            cables = sample.cables.mapTo(mutableSetOf()) { it.id },
            connections = sample.connections.mapTo(mutableSetOf()) { it.id },
            subscribers = sample.subscribers.mapTo(mutableSetOf()) { it.id }
        )
    }

    /**
     * This uses the same values as the site created by initialize.
     */
    private fun defaultPop() = PopSite(
        id = "pop_main",
        name = "Main site",
        code = "MAIN",
        latitude = 0.0,
        longitude = 0.0
    )

    private suspend fun change(transform: (PhoneNetwork) -> PhoneNetwork): Result<Unit> = result {
        // Every mutation requires a loaded network; without one, NetworkTransform throws and the
        // call returns a failure. Each change moves the revision.
        store.update(NetworkTransform(transform))
    }

    private suspend fun <T> result(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Result.failure(exception)
    }

    private data class DemoIds(
        val pops: Set<String>,
        val assets: Set<String>,
        val cables: Set<String>,
        val connections: Set<String>,
        val subscribers: Set<String>
    )
}

/**
 * Every element with a matching id is replaced in place, keeping its position. Otherwise the item
 * is appended. For example, [a, b] upserted with b2 gives [a, b2], and upserted with c gives [a,
 * b, c].
 */
private fun <T> List<T>.upsert(
    item: T,
    id: (T) -> String
): List<T> = if (any { id(it) == id(item) }) map { if (id(it) == id(item)) item else it }
    else this + item

/**
 * Resolves both endpoint assets and the optional cable, throwing if any is missing. It then passes
 * the ports, the core number converted to Int, the existing links and the link's own id to
 * TopologyTraceEngine. An invalid result throws with the engine's message or a generic one.
 */
private fun validateLink(
    link: PortConnection,
    assets: List<NetworkAsset>,
    cables: List<FiberCable>,
    links: List<PortConnection>
) {
    val fromAsset = assets.firstOrNull { it.id == link.fromAssetId }
        ?: error("Starting device is missing.")
    val toAsset = assets.firstOrNull { it.id == link.toAssetId }
        ?: error("Destination device is missing.")
    val cable = link.cableId?.let { id -> cables.firstOrNull { it.id == id } ?: error("Cable is missing.") }
    val result = TopologyTraceEngine.validateConnection(
        fromAsset,
        link.fromPort,
        toAsset,
        link.toPort,
        cable,
        link.fiberCoreNumber.toInt(),
        links,
        link.id
    )
    if (!result.isValid) error(result.errorMessage ?: "The connection is invalid.")
}

/**
 * Terminates one cable core on a closure or splitter. If replaceClosureId is set, the core's
 * existing link to that closure is kept or moved to another core. Otherwise a new device is
 * inserted on the core: the inbound link ends on the device's first port and, if the core already
 * ran somewhere, a new link from the second port restores the old far end.
 */
fun applyCoreEdit(state: PhoneNetwork, edit: CoreTerminationEdit): PhoneNetwork {
    val cable = state.cables.firstOrNull { it.id == edit.cableId } ?: error("Cable was removed.")
    // Core must be within 1..coreCount, coordinates must be valid degrees, kind must be SPLITTER
    // or TJ_CLOSURE, and a splitter needs 2 to 512 outputs.
    require(edit.core in 1..cable.coreCount && edit.name.isNotBlank() &&
        edit.point.lat in -90.0..90.0 && edit.point.lng in -180.0..180.0 &&
        (edit.kind == AssetType.SPLITTER || edit.kind == AssetType.TJ_CLOSURE) &&
        (edit.kind != AssetType.SPLITTER || edit.outputs in 2..512))
    // singleOrNull also returns null when more than one link uses the core, so that case is
    // treated like a free core.
    val current = state.connections.singleOrNull { it.cableId == cable.id && it.fiberCoreNumber == edit.core }
    // The link read now must equal the one the editor saw, so an edit based on stale data is
    // rejected.
    check(current == edit.expectedLink) { "This core changed. Reopen the cable and try again." }
    // Re-terminate the core on an existing closure instead of inserting a new device.
    edit.replaceClosureId?.let { closureId ->
        val closure = state.assets.single { it.id == closureId }
        // Replacement is allowed only for a non-splitter kind, when the core currently ends at
        // this closure and the closure's type matches the edit.
        check(edit.kind != AssetType.SPLITTER && current?.toAssetId == closure.id && closure.parsedType == edit.kind)
        val preserved = requireNotNull(current)
        val core = edit.replacementCore ?: edit.core
        require(core in 1..cable.coreCount)
        // Moving to another core, for example from core 3 to core 5, clears fiberColor. Keeping
        // the same core reuses the link unchanged.
        val replacementLink = if (core != edit.core) preserved.copy(fiberCoreNumber = core, fiberColor = null) else preserved
        validateLink(replacementLink, state.assets, state.cables, state.connections)
        return state.copy(
            assets = state.assets.upsert(closure.copy(
                name = edit.name, locationKnown = true, latitude = edit.point.lat, longitude = edit.point.lng
            )) { it.id },
            connections = state.connections.upsert(replacementLink) { it.id }
        )
    }
    // With no current link, the cable's own endpoints are used, and the source port must then be
    // available.
    val from = state.assets.single { it.id == (current?.fromAssetId ?: cable.fromAssetId) }
    val fromPort = current?.fromPort ?: edit.sourcePort
    check(current != null || fromPort in from.availablePorts()) { "Choose an available source port." }
    val to = state.assets.single { it.id == (current?.toAssetId ?: cable.toAssetId) }
    val positionPoint = edit.point
    val asset = NetworkAsset(
        id = "asset_${UUID.randomUUID()}",
        name = edit.name,
        assetType = edit.kind.name,
        popId = cable.popId,
        locationKnown = true,
        latitude = positionPoint.lat,
        longitude = positionPoint.lng,
        diagramX = (from.diagramX + to.diagramX) / 2,
        diagramY = (from.diagramY + to.diagramY) / 2,
        portCount = if (edit.kind == AssetType.SPLITTER) edit.outputs.toLong() else 2,
        portProfile = if (edit.kind == AssetType.SPLITTER) null else GuidedPort.encode(
            listOf("SPLICE-1", "SPLICE-2").map { GuidedPort(it, PortKind.FIBER) }
        ),
        splitterRatio = if (edit.kind == AssetType.SPLITTER) "1:${edit.outputs}" else null
    )
    // The current link is dropped here and re-added below as the inbound link with the same id.
    val links = state.connections.filterNot { current != null && it.id == current.id }.toMutableList()
    val inbound = (current ?: PortConnection(
        "conn_${UUID.randomUUID()}",
        cable.popId,
        from.id,
        fromPort,
        cableId = cable.id,
        fiberCoreNumber = edit.core
    )).copy(
        toAssetId = asset.id,
        toPort = asset.availablePorts().first(),
        connectionType = if (edit.kind == AssetType.SPLITTER) "FIBER_CORE" else "SPLICE",
        medium = "OPTICAL"
    )
    // Checks use the asset list with the new device added, because the device is not in state yet.
    validateLink(inbound, state.assets + asset, state.cables, links)
    links.add(inbound)
    // Reconnect the original far end to the new device's second port.
    current?.let { preserved ->
        val outbound = PortConnection(
            "conn_${UUID.randomUUID()}",
            cable.popId,
            asset.id,
            asset.availablePorts()[1],
            toAssetId = preserved.toAssetId,
            toPort = preserved.toPort,
            connectionType = "PATCH",
            medium = "OPTICAL"
        )
        validateLink(outbound, state.assets + asset, state.cables, links)
        links.add(outbound)
    }
    return state.copy(assets = state.assets + asset, connections = links)
}

/**
 * Every link touching the splitter must use a port that is still in its new port list, compared
 * case-insensitively. The first link that fails stops the resize.
 */
fun validateSplitterResize(splitter: NetworkAsset, links: List<PortConnection>) {
    val available = splitter.availablePorts()
    links.forEach { link ->
        val port = when (splitter.id) {
            link.fromAssetId -> link.fromPort
            link.toAssetId -> link.toPort
            else -> return@forEach
        }
        check(available.any { it.equals(port, ignoreCase = true) }) {
            "Move the connection on $port before resizing this splitter."
        }
    }
}
