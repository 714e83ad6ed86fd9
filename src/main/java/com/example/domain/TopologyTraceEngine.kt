/*
 * Validates proposed port-to-port fiber connections and walks the recorded connection graph to
 * trace paths and locate likely shared faults. validateConnection applies its checks in a fixed
 * order and returns the first failure, or success with an optional warning. traceUpstream follows
 * one incoming link per asset toward the source, while traceDownstream expands outgoing links
 * breadth-first and collects the ONUs it reaches. analyzeSuspectedFaults runs traceDownstream from
 * every splitter, closure, ODF and OLT, scores recent ONU readings on each branch, and reports the
 * smallest branches that explain a simultaneous offline drop. The object keeps no state between
 * calls; it holds only two timing constants.
 */
package com.example.domain

import com.example.model.AssetType
import com.example.model.ConnectionValidationResult
import com.example.model.FaultObservationEvidence
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.OnuReading
import com.example.model.PortConnection
import com.example.model.SubscriberRecord
import com.example.model.SuspectedFaultArea
import com.example.model.TraceDirection
import com.example.model.TraceHop
import com.example.model.TraceResult

object TopologyTraceEngine {

    /**
     * Readings observed more than 5 minutes (300,000 ms) before nowMs count as stale in fault
     * analysis, the same as a missing reading.
     */
    private const val FRESH_READING_WINDOW_MS = 5 * 60 * 1000L
    /**
     * All fresh offline readings on a branch must fall within 10 minutes (600,000 ms) of each
     * other for the branch to count as a simultaneous drop.
     */
    private const val SIMULTANEOUS_DROP_WINDOW_MS = 10 * 60 * 1000L

    /**
     * The connection whose id is editingConnectionId is left out of the occupancy and core-clash
     * checks, so re-saving an edited connection does not conflict with its own stored record.
     */
    fun validateConnection(
        fromAsset: NetworkAsset,
        fromPort: String,
        toAsset: NetworkAsset,
        toPort: String,
        cable: FiberCable?,
        fiberCoreNumber: Int,
        existingConnections: List<PortConnection>,
        editingConnectionId: String? = null
    ): ConnectionValidationResult {
        if (fromAsset.id == toAsset.id) {
            return ConnectionValidationResult(
                false,
                "Cannot connect an asset to itself (${fromAsset.name})."
            )
        }
        if (fromPort.isBlank() || toPort.isBlank()) {
            return ConnectionValidationResult(
                false,
                "Both source and destination ports must be selected."
            )
        }

        val fromType = fromAsset.parsedType
        val toType = toAsset.parsedType

        // Port prefixes are compared ignoring case, so fromPort "pon1" to toPort "Lan2" is
        // rejected whatever the two asset types are.
        val portTypeMismatch = (fromPort.startsWith("PON", true) && toPort.startsWith("LAN", true)) ||
                (fromType == AssetType.SPLITTER && toType == AssetType.MIKROTIK_ROUTER) ||
                (fromType == AssetType.ONU && toType == AssetType.OLT && fromPort.startsWith("LAN", true))

        if (portTypeMismatch) {
            return ConnectionValidationResult(
                false,
                "Incompatible port types: ${fromAsset.name} (${fromPort}) cannot connect directly to ${toAsset.name} (${toPort})."
            )
        }

        // Only an OLT feeding a splitter OUT port is rejected here; other source types may still
        // connect to splitter OUT ports.
        if (toType == AssetType.SPLITTER && toPort.startsWith("OUT-", true)) {
            if (fromType == AssetType.OLT) {
                return ConnectionValidationResult(
                    false,
                    "Splitter port mismatch: OLT PON ports must feed Splitter IN, not ${toPort}."
                )
            }
        }

        // A port counts as taken if it appears on either the from side or the to side of any other
        // connection on the same asset.
        val other = existingConnections.filter { it.id != editingConnectionId }
        val sourcePortOccupied = other.find {
            (it.fromAssetId == fromAsset.id && it.fromPort.equals(fromPort, true)) ||
                    (it.toAssetId == fromAsset.id && it.toPort.equals(fromPort, true))
        }
        // Poles and handholes skip this occupancy check, so several connections may share one port
        // name on them.
        if (sourcePortOccupied != null && fromType != AssetType.POLE && fromType != AssetType.HANDHOLE) {
            return ConnectionValidationResult(
                false,
                "Port ${fromAsset.name} [${fromPort}] is already occupied by another connection."
            )
        }

        val destPortOccupied = other.find {
            (it.fromAssetId == toAsset.id && it.fromPort.equals(toPort, true)) ||
                    (it.toAssetId == toAsset.id && it.toPort.equals(toPort, true))
        }
        if (destPortOccupied != null && toType != AssetType.POLE && toType != AssetType.HANDHOLE) {
            return ConnectionValidationResult(
                false,
                "Port ${toAsset.name} [${toPort}] is already occupied by another connection."
            )
        }

        if (cable != null) {
            // Cores are numbered from 1: on a 12-core cable, cores 1 to 12 pass and 0 or 13 fail.
            // With no cable, the core number is not checked at all.
            if (fiberCoreNumber <= 0 || fiberCoreNumber > cable.coreCount) {
                return ConnectionValidationResult(
                    false,
                    "Core #$fiberCoreNumber is outside declared core count (1..${cable.coreCount}) on ${cable.name}."
                )
            }
            // A clash matches only on cable id and core number, whatever ports or assets the other
            // connection joins.
            val clash = other.find { c ->
                c.cableId == cable.id && c.fiberCoreNumber.toInt() == fiberCoreNumber
            }
            if (clash != null) {
                return ConnectionValidationResult(
                    false,
                    "Core #$fiberCoreNumber on ${cable.name} is already assigned (${clash.fromPort} -> ${clash.toPort})."
                )
            }
        }

        // The highest core is allowed and only produces a warning; for example, core 12 on a
        // 12-core cable validates with this message.
        val warning = if (cable != null && fiberCoreNumber == cable.coreCount.toInt()) {
            "This assigns the highest core (#$fiberCoreNumber of ${cable.coreCount}) on ${cable.name}."
        } else null

        return ConnectionValidationResult(true, null, warning)
    }

    /**
     * Stops at a router, at an asset with no incoming link, at a parent id missing from assets, on
     * revisiting an asset, or after 24 hops. Only the no-link and missing-parent cases record a
     * gap, and no-link counts only when the asset is not an OLT or POP.
     */
    fun traceUpstream(
        startAsset: NetworkAsset,
        assets: List<NetworkAsset>,
        cables: List<FiberCable>,
        connections: List<PortConnection>,
        subscribers: List<SubscriberRecord>,
        suspectedFaultAssetIds: Set<String> = emptySet()
    ): TraceResult {
        val assetsById = assets.associateBy { it.id }
        val cablesById = cables.associateBy { it.id }
        val visited = mutableSetOf<String>()
        val hops = mutableListOf<TraceHop>()

        var curr: NetworkAsset? = startAsset
        var gapAsset: NetworkAsset? = null
        var missingReason: String? = null
        var idx = 0
        // The link the walk came up through; its fromPort is the hop's Out port.
        var downConn: PortConnection? = null

        // visited.add returns false for an asset already seen, which ends the walk on a cyclic
        // topology instead of looping forever.
        while (curr != null && visited.add(curr.id) && idx < 24) {
            val node: NetworkAsset = curr

            // Only the first incoming connection in list order is followed, so an asset with
            // several incoming links is traced along just one of them.
            val upConn = connections.find { it.toAssetId == node.id }
            val cable = upConn?.cableId?.let { cablesById[it] }
            val inPort = upConn?.toPort
            // For the start asset downConn is still null, so its Out port comes from its first
            // outgoing connection, if one exists.
            val outConn = downConn ?: connections.find { it.fromAssetId == node.id }
            val outPort = outConn?.fromPort
            // Core numbers of zero or below are stored in the hop as null.
            val coreNum = upConn?.fiberCoreNumber?.toInt()?.takeIf { it > 0 }
            val coreColor = upConn?.fiberColor

            hops.add(
                TraceHop(
                    stepIndex = idx,
                    asset = node,
                    ingressPort = inPort,
                    egressPort = outPort,
                    viaCable = cable,
                    viaConnection = upConn,
                    fiberCoreNumber = coreNum,
                    fiberColor = coreColor,
                    isSuspectedFaultNode = suspectedFaultAssetIds.contains(node.id)
                )
            )

            // The router hop is already in the list, so it becomes the last hop, and the trace
            // reports no gap.
            if (node.parsedType == AssetType.MIKROTIK_ROUTER) {
                break
            }
            if (upConn == null) {
                // OLT and POP are the natural end of an upstream trace; anything else is a gap.
                if (node.parsedType != AssetType.OLT && node.parsedType != AssetType.POP) {
                    gapAsset = node
                    missingReason = when (node.parsedType) {
                        AssetType.TJ_CLOSURE -> "Unrecorded upstream splice at ${node.name}. Add a feeder core connection to complete the trace to OLT."
                        AssetType.SPLITTER -> "Splitter ${node.name} has no documented upstream connection on port IN."
                        AssetType.ONU -> "ONU ${node.name} is not linked to a drop cable or splitter output port."
                        else -> "Trace stopped at ${node.name} (${node.parsedType.displayName}): no upstream port/core connection recorded."
                    }
                }
                break
            }
            // The current asset's hop is already recorded; a parent id with no asset record marks
            // the gap at the child.
            val parent = assetsById[upConn.fromAssetId]
            if (parent == null) {
                gapAsset = node
                missingReason = "Upstream asset record (${upConn.fromAssetId}) is missing from topology."
                break
            }
            // Remembering this link makes the parent's hop report it as its egress port on the
            // next pass.
            downConn = upConn
            curr = parent
            idx++
        }

        // Subscribers are taken only from the start asset, and the ONU list holds the start asset
        // only when it is itself an ONU.
        val subsOnStart = subscribers.filter { it.onuAssetId == startAsset.id }
        return TraceResult(
            TraceDirection.UPSTREAM_TO_OLT,
            startAsset,
            hops,
            if (startAsset.parsedType == AssetType.ONU) listOf(startAsset) else emptyList(),
            subsOnStart,
            gapAsset != null,
            gapAsset,
            missingReason
        )
    }

    /**
     * Each asset is queued once, together with the link that first reached it, so a hop's ingress
     * and egress ports both describe that one link: egress is the parent's port and ingress is
     * this asset's port.
     */
    fun traceDownstream(
        startAsset: NetworkAsset,
        startPortFilter: String? = null,
        assets: List<NetworkAsset>,
        cables: List<FiberCable>,
        connections: List<PortConnection>,
        subscribers: List<SubscriberRecord>,
        suspectedFaultAssetIds: Set<String> = emptySet()
    ): TraceResult {
        val assetsById = assets.associateBy { it.id }
        val cablesById = cables.associateBy { it.id }
        val visited = mutableSetOf<String>()
        val hops = mutableListOf<TraceHop>()
        val downstreamOnus = mutableListOf<NetworkAsset>()

        val queue = ArrayDeque<Pair<NetworkAsset, PortConnection?>>()
        queue.add(startAsset to null)
        // Marking the start as visited before the loop keeps links that point back to it from
        // queueing it again.
        visited.add(startAsset.id)

        var idx = 0
        var missingReason: String? = null
        var missingAsset: NetworkAsset? = null

        // The hop count is capped at 64; assets still queued past that point are neither recorded
        // nor counted as ONUs.
        while (queue.isNotEmpty() && idx < 64) {
            val (node, conn) = queue.removeFirst()
            val cable = conn?.cableId?.let { cablesById[it] }
            hops.add(
                TraceHop(
                    stepIndex = idx++,
                    asset = node,
                    ingressPort = conn?.toPort,
                    egressPort = conn?.fromPort,
                    viaCable = cable,
                    viaConnection = conn,
                    fiberCoreNumber = conn?.fiberCoreNumber?.toInt()?.takeIf { it > 0 },
                    fiberColor = conn?.fiberColor,
                    isSuspectedFaultNode = suspectedFaultAssetIds.contains(node.id)
                )
            )

            // ONUs are treated as leaves and are never expanded further.
            if (node.parsedType == AssetType.ONU) {
                downstreamOnus.add(node)
                continue
            }

            // The port filter applies only at the start asset: a filter of "PON1" keeps only start
            // links whose fromPort equals it ignoring case, while a null or blank filter keeps
            // every link.
            val out = connections.filter {
                it.fromAssetId == node.id &&
                    !(node.id == startAsset.id && !startPortFilter.isNullOrBlank() && !it.fromPort.equals(startPortFilter, true))
            }
            // Only the first closure, ODF or pole with no outgoing link, in breadth-first order,
            // is remembered as a dead end.
            if (out.isEmpty() &&
                (node.parsedType == AssetType.TJ_CLOSURE || node.parsedType == AssetType.ODF || node.parsedType == AssetType.POLE) &&
                missingAsset == null
            ) {
                missingAsset = node
            }
            for (link in out) {
                // Links to asset ids absent from assets are skipped.
                val child = assetsById[link.toAssetId] ?: continue
                if (visited.add(child.id)) {
                    queue.add(child to link)
                }
            }
        }

        // A dead end is reported only when no ONU was reached at all; finding any ONU clears both
        // the reason and the gap asset in the result.
        if (downstreamOnus.isEmpty() && missingAsset != null) {
            missingReason =
                "Downstream path ends at ${missingAsset.name} with no recorded downstream drop/splice connections."
        }

        val onuIds = downstreamOnus.map { it.id }.toSet()
        return TraceResult(
            TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS,
            startAsset,
            hops,
            downstreamOnus,
            subscribers.filter { it.onuAssetId in onuIds },
            missingReason != null,
            missingAsset.takeIf { downstreamOnus.isEmpty() },
            missingReason
        )
    }

    /**
     * Returns one area per kept branch, ordered from fewest to most mapped ONUs. nowMs is a
     * parameter so freshness can be evaluated against a fixed time.
     */
    fun analyzeSuspectedFaults(
        assets: List<NetworkAsset>,
        cables: List<FiberCable>,
        connections: List<PortConnection>,
        onuReadings: Map<String, OnuReading>,
        nowMs: Long = System.currentTimeMillis()
    ): List<SuspectedFaultArea> {
        val assetsById = assets.associateBy { it.id }
        val cablesById = cables.associateBy { it.id }
        val candidates = assets.filter {
            it.parsedType == AssetType.SPLITTER ||
                it.parsedType == AssetType.TJ_CLOSURE ||
                it.parsedType == AssetType.ODF ||
                it.parsedType == AssetType.OLT
        }

        data class BranchEvaluation(
            val node: NetworkAsset,
            val downstreamOnus: List<NetworkAsset>,
            val freshOfflineOnus: List<Pair<NetworkAsset, OnuReading>>,
            val freshOnlineCount: Int,
            val missingOrStaleCount: Int,
            val pathAssetIds: Set<String>,
            val pathCableIds: Set<String>
        )

        // Subscribers are not needed here, so an empty list is passed; the trace is used only for
        // its ONUs, hops and cables.
        val evaluations = candidates.mapNotNull { node ->
            val trace = traceDownstream(
                startAsset = node,
                assets = assets,
                cables = cables,
                connections = connections,
                subscribers = emptyList()
            )
            val downs = trace.downstreamOnus
            /**
             * A branch with fewer than two ONUs cannot show a shared failure.
             */
            if (downs.size < 2) return@mapNotNull null

            val freshOffline = mutableListOf<Pair<NetworkAsset, OnuReading>>()
            var freshOnline = 0
            var staleOrMissing = 0
            downs.forEach { onu ->
                val reading = onuReadings[onu.id]
                // Example: with nowMs 1,000,000 and observedAtMs 600,000 the age is 400,000 ms,
                // above the window, so the reading counts as stale. A timestamp later than nowMs
                // gives a negative age and counts as fresh.
                val fresh = reading != null && nowMs - reading.observedAtMs <= FRESH_READING_WINDOW_MS
                if (!fresh || reading == null) {
                    staleOrMissing++
                } else if (reading.online) {
                    freshOnline++
                } else {
                    freshOffline.add(onu to reading)
                }
            }

            if (freshOffline.size < 2) return@mapNotNull null

            val minTs = freshOffline.minOf { it.second.observedAtMs }
            val maxTs = freshOffline.maxOf { it.second.observedAtMs }
            val window = maxTs - minTs
            /**
             * Example: offline readings at t and t plus 9 minutes pass; readings at t and t plus
             * 11 minutes drop the branch.
             */
            if (window > SIMULTANEOUS_DROP_WINDOW_MS) return@mapNotNull null

            /**
             * Stale and missing ONUs are left out of the ratio: 2 offline with 2 online gives 0.5
             * and is kept, while 2 offline with 3 online gives 0.4 and is dropped.
             */
            val denominator = freshOnline + freshOffline.size
            if (denominator == 0) return@mapNotNull null
            val ratio = freshOffline.size.toDouble() / denominator.toDouble()
            if (ratio < 0.5) return@mapNotNull null

            val pathAssets = trace.hops.map { it.asset.id }.toSet()
            val pathCables = trace.hops.mapNotNull { it.viaCable?.id }.toSet()

            BranchEvaluation(
                node = node,
                downstreamOnus = downs,
                freshOfflineOnus = freshOffline,
                freshOnlineCount = freshOnline,
                missingOrStaleCount = staleOrMissing,
                pathAssetIds = pathAssets,
                pathCableIds = pathCables
            )
        }.sortedBy { it.downstreamOnus.size }

        val claimedOfflineIds = mutableSetOf<String>()
        val results = mutableListOf<SuspectedFaultArea>()
        evaluations.forEach { eval ->
            val offlineIds = eval.freshOfflineOnus.map { it.first.id }.toSet()
            // Skip branches whose offline ONUs are all already attributed to a smaller branch.
            if (offlineIds.all { it in claimedOfflineIds }) return@forEach
            // A larger branch with at least one unclaimed offline ONU is still reported, and its
            // area lists all of its offline ONUs, including ones already claimed by smaller
            // branches.
            claimedOfflineIds.addAll(offlineIds)

            // The feed is the first connection into the branch node in list order, matching how
            // traceUpstream chooses its link.
            val feedInConn = connections.find { it.toAssetId == eval.node.id }
            val feedCable = feedInConn?.cableId?.let { cablesById[it] }
            val feedSource = feedInConn?.fromAssetId?.let { assetsById[it] }
            // Highlighted assets are only the branch node, its feed source and the offline ONUs,
            // while highlighted cables include the feed cable plus every cable on the downstream
            // trace.
            val pathAssetIds = buildSet {
                add(eval.node.id)
                feedSource?.id?.let { add(it) }
                addAll(offlineIds)
            }
            val pathCableIds = buildSet {
                feedCable?.id?.let { add(it) }
                addAll(eval.pathCableIds)
            }

            val evidence = eval.freshOfflineOnus.map { (onu, reading) ->
                FaultObservationEvidence(
                    onuAssetId = onu.id,
                    onuName = onu.name,
                    serialNumber = reading.serialNumber,
                    disconnectReason = reading.disconnectReason.displayOrUnavailable(),
                    observedAtMs = reading.observedAtMs,
                    source = reading.source
                )
            }
            // The core text is added only when the feed cable was found and its core number is
            // above zero.
            val coreSummary = if (feedCable != null && (feedInConn?.fiberCoreNumber ?: 0L) > 0L) {
                " via ${feedCable.name} Core #${feedInConn?.fiberCoreNumber}"
            } else ""
            val offlineCount = offlineIds.size
            val downstreamCount = eval.downstreamOnus.size
            val partialData = eval.missingOrStaleCount > 0
            results.add(
                SuspectedFaultArea(
                    id = "fault_${eval.node.id}",
                    sharedAsset = eval.node,
                    sharedCable = feedCable,
                    sharedCoreNumber = feedInConn?.fiberCoreNumber?.toInt()?.takeIf { it > 0 },
                    affectedOnuIds = offlineIds,
                    totalMappedOnusOnBranch = eval.downstreamOnus.size,
                    highlightedAssetIds = pathAssetIds,
                    highlightedCableIds = pathCableIds,
                    observations = evidence,
                    hasPartialData = partialData,
                    summaryReason = "${offlineCount} of $downstreamCount mapped ONUs downstream of ${eval.node.name}$coreSummary went offline simultaneously.",
                    newestObservationMs = evidence.maxOfOrNull { it.observedAtMs } ?: nowMs
                )
            )
        }
        return results
    }
}
