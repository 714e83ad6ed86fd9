package com.example.viewmodel

import com.example.domain.DiscoveredPonOnu
import com.example.domain.ServingPon
import com.example.domain.servingPon
import com.example.model.OltInventoryOnu

/** MikroTik caller-ID forms are arbitrary (`AA:BB:…`, `aa-bb-…`,
 *  `aabb.ccdd.eeff`); normalize to bare uppercase hex or reject. */
private fun macKey(mac: String?): String? {
    // Separators are stripped before the check, e.g. "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF".
    val hex = mac?.replace(Regex("[:.-]"), "")?.uppercase()
    // Null, wrong-length or non-hex caller IDs map to null, so they never join on MAC.
    return hex?.takeIf { it.matches(Regex("[0-9A-F]{12}")) }
}

/** Flatten every router's active sessions (with real status) and locally
 *  registered accounts into one PPPoE user list. */
fun FiberOpsUiState.monitorPppoeUsers(): List<MonitorPppoeUser> =
    routerReadings.values.flatMap { reading ->
        val router = assets.find { it.id == reading.assetId } ?: return@flatMap emptyList()
        // Sessions with blank usernames are dropped, and a repeated username keeps only its last
        // session.
        val sessions = reading.activePppoeSessions.filter { it.username.isNotBlank() }
            .associateBy { it.username }
        // As with sessions, a repeated account username keeps the last entry.
        val accounts = reading.pppoeAccounts.associateBy { it.username }
        // Live traffic is read from the dynamic `<pppoe-username>` interface.
        val interfaceMetrics = reading.interfaces.associateBy { it.name }
        (sessions.keys + accounts.keys).map { username ->
            MonitorPppoeUser(
                router = router,
                username = username,
                account = accounts[username],
                session = sessions[username],
                statusKnown = reading.pppoeStatusKnown,
                traffic = interfaceMetrics["<pppoe-$username>"],
            )
        }
    }.sortedBy { it.username.lowercase() }

/** Assemble the standalone ONU Monitor's rows for one OLT.
 *
 *  Users are attached to an ONU only through exact relations:
 *
 *    1. subscriber ──ONU asset, and the ONU's place chain──▶ SERVING PON
 *    2. (PON port, ONU index)  ⋈  OLT discovered-ONU inventory ──▶ ONU row
 *    3. ONU MAC (unique to one ONU)  ⋈  PPPoE session/account callerId ──▶ user
 *
 *  Rows with zero users are produced like any other row.
 *
 *  [inventory] defaults to the OLT's last-read discovered-ONU list.
 *
 *  Output order is the given inventory order. */
fun FiberOpsUiState.monitorOnus(
    oltId: String,
    users: List<MonitorPppoeUser>,
    inventory: List<OltInventoryOnu> = oltReadings[oltId]?.inventory ?: emptyList(),
): List<MonitorOnuRow> {
    // With no inventory there are no rows, so the join indexes are not built.
    if (inventory.isEmpty()) return emptyList()
    // 1→2: every subscriber whose own ONU asset is served by a PON of this
    // OLT. Keyed by PON port and uppercase ONU index for the join.
    val usernamesByPonAndIndex = subscribers.mapNotNull { subscriber ->
        val onu = assets.find { it.id == subscriber.onuAssetId } ?: return@mapNotNull null
        // Subscribers whose ONU has no serving PON, or one on another OLT, drop out here.
        val pon = servingPon(onu, null, assets, connections)
            ?.takeIf { it.olt.id == oltId } ?: return@mapNotNull null
        (pon.port to onu.onuSnmpIndex?.uppercase()) to subscriber.pppoeUsername.trim()
    }.groupBy({ it.first }, { it.second })
    // 3: normalized MAC → identifiers of every inventory ONU that reports it.
    val onuIdentifiersByMac = inventory.flatMap { onu ->
        (onu.learnedMacs + listOfNotNull(onu.mac))
            .mapNotNull(::macKey)
            .map { it to onu.identifier }
    }.groupBy({ it.first }, { it.second })
        .mapValues { (_, identifiers) -> identifiers.toSet() }
    // A username present on several routers gives a list longer than one and is treated as
    // ambiguous below.
    val usersByUsername = users.groupBy { it.username }
    // The set keeps one entry per user when the session and account report the same MAC.
    val usersByMac = users.flatMap { user ->
        setOfNotNull(macKey(user.session?.callerId), macKey(user.account?.callerId))
            .map { mac -> mac to user }
    }.groupBy({ it.first }, { it.second })
    // The identifier is uppercased to match the uppercased ONU index key, and the port comparison
    // is case-sensitive.
    return inventory.map { onu ->
        val ponAndIndex = onu.port to onu.identifier.uppercase()
        // Declared users come first (only usernames held by exactly one user),
        // then users matched by a MAC that belongs to this ONU alone. Dedupe on
        // router+username: name and MAC joins can hit the same router account.
        val byDeclaration = usernamesByPonAndIndex[ponAndIndex].orEmpty()
            .flatMap { usersByUsername[it]?.takeIf { matches -> matches.size == 1 }.orEmpty() }
        // A MAC reported by two or more ONUs is skipped for all of them.
        val byMac = (onu.learnedMacs + listOfNotNull(onu.mac))
            .mapNotNull(::macKey)
            .filter { mac -> onuIdentifiersByMac[mac]?.size == 1 }
            .flatMap { usersByMac[it].orEmpty() }
        // Because distinctBy keeps the first occurrence, declared matches take precedence over MAC
        // matches.
        MonitorOnuRow(
            onu = onu,
            users = (byDeclaration + byMac).distinctBy { it.router.id to it.username },
        )
    }
}

/** Usernames resolved for each just-scanned ONU on [pon], keyed by the
 *  ONU's identifier. */
fun FiberOpsUiState.guidedOnuUsernames(
    pon: ServingPon,
    onus: List<DiscoveredPonOnu>,
    users: List<MonitorPppoeUser>,
): Map<String, List<String>> {
    // Every scanned ONU is stamped with the scanned PON's port.
    val scannedInventory = onus.map { onu ->
        OltInventoryOnu(pon.port, onu.index, onu.online, onu.mac, onu.rxDbm,
            onu.distanceMeters, onu.serial, onu.learnedMacs)
    }
    // Keep the last-read ONUs on other ports so MAC uniqueness is judged
    // across the whole OLT.
    val deviceInventory = oltReadings[pon.olt.id]?.inventory.orEmpty()
        .filterNot { it.port.equals(pon.port, ignoreCase = true) }
    // Only rows on the scanned port are returned; the other ports are used only for the MAC
    // uniqueness check.
    return monitorOnus(pon.olt.id, users, scannedInventory + deviceInventory)
        .filter { it.onu.port == pon.port }
        .associate { row -> row.onu.identifier to row.users.map { it.username } }
}
