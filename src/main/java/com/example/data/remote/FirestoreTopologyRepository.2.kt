package com.example.data.remote

import com.example.data.local.PhoneNetwork
import com.example.domain.GuidedPort
import com.example.domain.PortKind
import com.example.domain.TopologyTraceEngine
import com.example.model.AssetType
import com.example.model.CoreTerminationEdit
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import java.util.UUID

/**
 * Replaces every element whose id matches, keeping list order; if none matches, the item is
 * appended at the end.
 */
private fun <T> List<T>.upsert(
    item: T,
    id: (T) -> String
): List<T> = if (any { id(it) == id(item) }) map { if (id(it) == id(item)) item else it }
    else this + item

private fun validateLink(
    link: PortConnection,
    assets: List<NetworkAsset>,
    cables: List<FiberCable>,
    links: List<PortConnection>
) {
    val afrom = assets.firstOrNull { it.id == link.fromAssetId }
        ?: error("Starting device is missing.")
    val ato = assets.firstOrNull { it.id == link.toAssetId }
        ?: error("Destination device is missing.")
    // A link without a cable id is checked with no cable, but a cable id that matches no cable
    // fails.
    val cable = link.cableId?.let { id -> cables.firstOrNull { it.id == id } ?: error("Cable is missing.") }
    val result = TopologyTraceEngine.validateConnection(
        afrom,
        link.fromPort,
        ato,
        link.toPort,
        cable,
        link.fiberCoreNumber.toInt(),
        links,
        link.id
    )
    if (!result.isValid) error(result.errorMessage ?: "The connection is invalid.")
}

fun applyCoreEdit(state: PhoneNetwork, edit: CoreTerminationEdit): PhoneNetwork {
    val cable = state.cables.firstOrNull { it.id == edit.cableId } ?: error("Cable was removed.")
    // Only splitters and closures may be inserted; a splitter needs 2 to 512 outputs, and the
    // point must be a valid latitude and longitude.
    require(edit.core in 1..cable.coreCount && edit.name.isNotBlank() &&
        edit.point.lat in -90.0..90.0 && edit.point.lng in -180.0..180.0 &&
        (edit.kind == AssetType.SPLITTER || edit.kind == AssetType.TJ_CLOSURE) &&
        (edit.kind != AssetType.SPLITTER || edit.outputs in 2..512))
    val current = state.connections.singleOrNull { it.cableId == cable.id && it.fiberCoreNumber == edit.core }
    // The link the editor saw must still be on this core; null means the core was free when it was
    // opened.
    check(current == edit.expectedLink) { "This core changed. Reopen the cable and try again." }
    // Re-terminate the core on an existing closure instead of inserting a new device.
    edit.replaceClosureId?.let { closureId ->
        val closure = state.assets.single { it.id == closureId }
        // Only the closure already at this core's far end, of the same type, can be reused.
        check(edit.kind != AssetType.SPLITTER && current?.toAssetId == closure.id && closure.parsedType == edit.kind)
        val preserved = requireNotNull(current)
        val core = edit.replacementCore ?: edit.core
        require(core in 1..cable.coreCount)
        // Moving to another core drops the stored fiber color instead of carrying it across.
        val replacementCore = if (core != edit.core) preserved.copy(fiberCoreNumber = core, fiberColor = null) else preserved
        validateLink(replacementCore, state.assets, state.cables, state.connections)
        return state.copy(
            assets = state.assets.upsert(closure.copy(
                name = edit.name, positioned = true, lat = edit.point.lat, lng = edit.point.lng
            )) { it.id },
            connections = state.connections.upsert(replacementCore) { it.id }
        )
    }
    val from = state.assets.single { it.id == (current?.fromAssetId ?: cable.fromAssetId) }
    val fromPort = current?.fromPort ?: edit.sourcePort
    // A free core needs an unused port on the cable's starting device; an existing link keeps its
    // port.
    check(current != null || fromPort in from.availablePorts()) { "Choose an available source port." }
    val to = state.assets.single { it.id == (current?.toAssetId ?: cable.toAssetId) }
    val name = edit.name
    val positionPoint = edit.point
    val splitter = edit.kind == AssetType.SPLITTER
    // The device sits halfway between both ends on the diagram: x 100 and 300 give 200.
    val asset = NetworkAsset(
        id = "asset_${UUID.randomUUID()}",
        name = name,
        type = edit.kind.name,
        popId = cable.popId,
        positioned = true,
        lat = positionPoint.lat,
        lng = positionPoint.lng,
        diagramX = (from.diagramX + to.diagramX) / 2,
        diagramY = (from.diagramY + to.diagramY) / 2,
        connectorCount = if (splitter) edit.outputs.toLong() else 2,
        portMap = if (edit.kind == AssetType.SPLITTER) null else GuidedPort.encode(
            listOf("SPLICE-1", "SPLICE-2").map { GuidedPort(it, PortKind.FIBER) }
        ),
        healthStatus = if (edit.kind == AssetType.SPLITTER) "1:${edit.outputs}" else null
    )
    // The old link is left out so it cannot clash with its replacement, which keeps its id.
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
        kind = if (edit.kind == AssetType.SPLITTER) "FIBER_CORE" else "SPLICE",
        medium = "OPTICAL"
    )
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
            kind = "PATCH",
            medium = "OPTICAL"
        )
        // Checked against the new inbound link too, so the two links cannot collide.
        validateLink(outbound, state.assets + asset, state.cables, links)
        links.add(outbound)
    }
    return state.copy(assets = state.assets + asset, connections = links)
}

/**
 * Every link on this splitter must use a port it still offers, matched ignoring case.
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
