/*
 * Rebuilds the issue list on each sweep in a map keyed by kind and asset id, seeded from the
 * previous list. It processes device reachability first, then the multi-device rollup, then fiber
 * branch inference, then per-ONU conditions. Resolved issues stay in the map with a resolution
 * time. The miss counter persists between calls, so one instance must see consecutive sweeps.
 */
package com.example.telemetry

import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.model.ReadingSource
import com.example.model.SuspectedFaultArea

/**
 * Derives trouble conditions from the latest telemetry sweep. A device is reported unreachable
 * only after repeated missed checks, reported power and optical-loss conditions are kept as
 * separate issues, and a shared fiber break is reported as a suspected branch issue.
 */
class LiveIssueDetector {
    /**
     * Consecutive failed checks per asset id, capped at 2, cleared on success and pruned to
     * current assets each update.
     */
    private val misses = mutableMapOf<String, Int>()

    fun update(
        previous: List<LiveIssue>,
        assets: List<NetworkAsset>,
        sweep: TelemetrySweepResult,
        branches: List<SuspectedFaultArea>,
        startedAtMs: Long,
        nowMs: Long
    ): List<LiveIssue> {
        val assetById = assets.associateBy { it.id }
        val active = previous.associateBy { it.id }.toMutableMap()
        misses.keys.retainAll(assetById.keys)
        // Issues for removed assets are resolved rather than deleted, so they still appear in the
        // result.
        previous.filter { it.assetId != null && it.assetId !in assetById }.forEach { active.resolve(nowMs, it.id) }

        sweep.deviceReachability.forEach { (assetId, reachable) ->
            val asset = assetById[assetId] ?: return@forEach
            val key = key(LiveIssueKind.DEVICE_UNREACHABLE, assetId)
            if (reachable) {
                misses.remove(assetId)
                active.resolve(nowMs, key)
            } else {
                // First miss gives 1, any later miss gives 2; the issue opens only when 2 is
                // reached.
                val count = ((misses[assetId] ?: 0) + 1).coerceAtMost(2)
                misses[assetId] = count
                // Below the miss threshold, only an issue that is still open gets refreshed.
                if (count != 2 && active[key]?.takeIf { it.resolvedAtMs == null } == null) return@forEach
                active.report(nowMs, key, LiveIssueKind.DEVICE_UNREACHABLE, asset,
                    "The phone could not get a management response on repeated checks. Check power, the LAN or VPN path, and management settings.",
                    setOf(assetId))
            }
        }

        // Includes open issues for devices missing from this sweep's reachability map, since only
        // a reachable result resolves them.
        val confirmedOffline = active.values.filter {
            it.kind == LiveIssueKind.DEVICE_UNREACHABLE && it.resolvedAtMs == null
        }
        if (confirmedOffline.size >= 2) {
            // The rollup has no asset, so report labels it as the management network.
            val group = confirmedOffline.flatMap { it.affectedIds }.toSet()
            active.report(nowMs, key(LiveIssueKind.NETWORK_UNREACHABLE, null), LiveIssueKind.NETWORK_UNREACHABLE, null,
                "${confirmedOffline.size} devices failed repeated management checks. The phone cannot determine whether the common path or the devices are down.",
                group)
        } else active.resolve(nowMs, key(LiveIssueKind.NETWORK_UNREACHABLE, null))

        // Cached readings, readings older than startedAtMs, readings whose OLT did not answer this
        // sweep, and readings for unknown ONUs are all dropped.
        val freshLive = sweep.onuReadings
            .filter { (_, value) ->
                value.source == ReadingSource.LIVE_LAN && value.observedAtMs >= startedAtMs &&
                    sweep.deviceReachability[value.oltAssetId] == true
            }
            .filterKeys { it in assetById }
        val branchMembers = mutableSetOf<String>()
        val activeBranchKeys = mutableSetOf<String>()
        // A branch needs at least two fresh offline members whose reason parses as optical loss,
        // and its issue is keyed by the shared asset.
        branches.forEach { area ->
            val asset = assetById[area.sharedAsset.id] ?: return@forEach
            val members = area.affectedOnuIds.filter { onuId ->
                val reading = freshLive[onuId] ?: return@filter false
                !reading.online && reading.disconnectReason.cause() == LiveIssueKind.OPTICAL_LOSS
            }.toSet()
            if (members.size >= 2) {
                val feeder = area.sharedCable?.name?.let { " Inspect the recorded feeder $it." }.orEmpty()
                val issueKey = key(LiveIssueKind.FIBER_BRANCH, asset.id)
                active.report(nowMs, issueKey, LiveIssueKind.FIBER_BRANCH, asset,
                    "${members.size} ONUs on this branch reported optical loss. A shared fiber break is suspected.$feeder",
                    members)
                activeBranchKeys += issueKey
                branchMembers += members
            }
        }
        // A complete update resolves branch inferences that no longer have enough evidence.
        previous.filter { it.kind == LiveIssueKind.FIBER_BRANCH && it.id !in activeBranchKeys && it.resolvedAtMs == null }
            .forEach { issue ->
                val members = issue.affectedIds.filter(assetById::containsKey)
                // The issue stays open while any remaining member lacks a fresh reading; with no
                // members left, all is true and it resolves.
                val resolved = members.all { id ->
                    val reading = freshLive[id]
                    reading != null && (reading.online || reading.disconnectReason.cause() != null)
                }
                // Two or more members still reporting optical loss keep it open.
                if (resolved && members.count { id ->
                        val reading = freshLive[id]?.takeIf { !it.online }
                        reading?.disconnectReason?.cause() == LiveIssueKind.OPTICAL_LOSS
                    } < 2) active.resolve(nowMs, issue.id)
            }

        val conditionalKinds = listOf(LiveIssueKind.POWER_LOSS, LiveIssueKind.OPTICAL_LOSS, LiveIssueKind.ONU_OFFLINE)
        freshLive.forEach { (onuId, reading) ->
            val asset = assetById.getValue(onuId)
            // Online ONUs get null, so the loop below resolves all three conditional kinds for
            // them.
            val reported = if (reading.online) null else reading.disconnectReason.cause()
            // An offline ONU without a known reason is only reported when no reported loss or
            // open branch issue already covers it.
            if (!reading.online && reported == null) {
                val alreadyKnown = listOf(LiveIssueKind.POWER_LOSS, LiveIssueKind.OPTICAL_LOSS).any { kind ->
                    val existing = active[key(kind, onuId)]
                    // containsKey stops a missing entry from matching the null resolution time, so
                    // only an open loss issue counts.
                    existing?.resolvedAtMs == null && active.containsKey(key(kind, onuId))
                } || active.values.any {
                    it.kind == LiveIssueKind.FIBER_BRANCH &&
                        it.resolvedAtMs == null && it.affectedIds.contains(onuId)
                }
                if (!alreadyKnown && onuId !in branchMembers) {
                    active.report(nowMs, key(LiveIssueKind.ONU_OFFLINE, onuId), LiveIssueKind.ONU_OFFLINE, asset,
                        "The OLT reports this ONU offline but did not report why. Check the ONU's power and the drop fiber.",
                        setOf(onuId))
                }
                return@forEach
            }
            // Resolves every kind except the reported one; branch members have all three resolved.
            conditionalKinds.forEach { kind ->
                val usingThisKey = kind == reported && onuId !in branchMembers
                if (!usingThisKey) active.resolve(nowMs, key(kind, onuId))
            }
            if (reported != null && onuId !in branchMembers) {
                active.report(nowMs, key(reported, onuId), reported, asset,
                    if (reported == LiveIssueKind.POWER_LOSS)
                        "The OLT reported an ONU power-loss event. Check the ONU's local power supply."
                    else "The OLT reported a loss of optical signal at this ONU. Inspect the drop fiber and connectors.",
                    setOf(onuId))
            }
        }

        return active.values.sortedByDescending { it.openedAtMs }
    }

    /**
     * Only open issues get a time, so repeated calls keep the first resolution and ignore absent
     * ids.
     */
    private fun MutableMap<String, LiveIssue>.resolve(nowMs: Long, id: String) {
        this[id]?.takeIf { it.resolvedAtMs == null }?.let { this[id] = it.copy(resolvedAtMs = nowMs) }
    }

    private fun MutableMap<String, LiveIssue>.report(
        nowMs: Long,
        id: String,
        kind: LiveIssueKind,
        asset: NetworkAsset?,
        detail: String,
        affectedIds: Set<String>
    ) {
        // A new or resolved issue reopens at nowMs, while an open one keeps its start.
        val openedAt = this[id]?.takeIf { it.resolvedAtMs == null }?.openedAtMs ?: nowMs
        this[id] = LiveIssue(id, kind, asset?.id, asset?.name ?: "Management network", detail, openedAt, affectedIds)
    }

    private fun key(kind: LiveIssueKind, assetId: String?) = "${kind.name}:${assetId.orEmpty()}"

    /**
     * Power wording is checked before loss wording, with dying gasp matched after removing
     * non-alphanumerics; e.g. "LOSi(1)" gives optical loss because its first token before the
     * parenthesis is "losi".
     */
    private fun MetricValue<String>.cause(): LiveIssueKind? {
        val value = (this as? MetricValue.Available)?.value?.lowercase() ?: return null
        val compact = value.filter { it.isLetterOrDigit() }
        if ("dyinggasp" in compact || "power failure" in value || "power loss" in value) {
            return LiveIssueKind.POWER_LOSS
        }
        val tokens = setOf("los", "losi", "lofi")
        if ("loss of signal" in value || "loss of frame" in value ||
            value.substringBefore(' ').substringBefore('(') in tokens
        ) return LiveIssueKind.OPTICAL_LOSS
        return null
    }
}
