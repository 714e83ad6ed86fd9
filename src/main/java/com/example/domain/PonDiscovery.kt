package com.example.domain

import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.model.PortConnection

/** OLT and PON port serving an asset, found by following its single upstream link until an OLT is reached. */
fun servingPon(
    parent: NetworkAsset,
    port: String?,
    assets: List<NetworkAsset>,
    links: List<PortConnection>
): ServingPon? {
    val visited = mutableSetOf<String>()
    var current = parent
    var currentPort: String? = port
    // Stops with null when the links form a cycle instead of looping forever.
    while (visited.add(current.id)) {
        if (current.parsedType == AssetType.OLT) {
            // Unless exactly one PON port matches the port arrived on, the result is null.
            val pon = GuidedPort.forAsset(current)
                .singleOrNull { it.kind == PortKind.PON && it.name.equals(currentPort, ignoreCase = true) }
                ?: return null
            return ServingPon(current, pon.name)
        }
        // Zero or several incoming links means no single upstream, so nothing is found.
        val upstream = links.singleOrNull { it.toAssetId == current.id } ?: return null
        current = assets.firstOrNull { it.id == upstream.fromAssetId } ?: return null
        currentPort = upstream.fromPort
    }
    return null
}

/** ONU SNMP indexes already used by ONUs served by the given PON. */
fun assignedPonIndexes(pon: ServingPon, assets: List<NetworkAsset>, links: List<PortConnection>): Set<String> =
    assets.asSequence()
        .filter { it.parsedType == AssetType.ONU && it.onuSnmpIndex != null }
        .filter { servingPon(it, null, assets, links) == pon }
        .mapNotNull { it.onuSnmpIndex }
        .toSet()
