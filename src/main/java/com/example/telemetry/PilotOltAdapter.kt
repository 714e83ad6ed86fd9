/*
 * Reads an OLT over SNMPv2c using only GET and GETNEXT requests, in three entry points that share
 * one gate: a sysDescr GET whose text must mention Huawei, MA58 or MA56. testConnection turns that
 * probe into a ConnectionTestResult. discoverOnus runs testConnection, resolves one PON ifIndex,
 * then walks the ONU run-status column for that interface with GETNEXT. poll repeats the probe and
 * then batches GETs of run status, down cause, receive power and interface status for linked ONUs
 * whose SNMP index is unique. Every request uses the saved community string and the asset's port,
 * or 161 when no port is set.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.model.ConnectionMethod
import com.example.model.ConnectionTestResult
import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.model.OltPonPortMetric
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.ReadingSource
import com.example.security.DeviceCredentials

/**
 * Read-only SNMPv2c adapter for the pilot OLT: Huawei **MA5800-X7** running V800R018C10.
 * Other Huawei SmartAX OLTs (MA58xx/MA56xx) are accepted by their sysDescr.
 *
 * The adapter only issues GET/GETNEXT requests and never issues a SET.
 */
class PilotOltAdapter {

    /**
     * Checks run in a fixed order: host, then connection method, then community, then a 3000
     * timeout sysDescr GET. The first failing check decides the result, so a blank host is
     * reported even when the community is also missing.
     */
    suspend fun testConnection(asset: NetworkAsset, creds: DeviceCredentials?): ConnectionTestResult {
        val host = asset.managementAddress?.trim().orEmpty()
        if (host.isBlank()) return ConnectionTestResult.Unreachable("OLT management IP is not configured.")
        if (asset.parsedMethod != ConnectionMethod.SNMP_V2C) {
            return ConnectionTestResult.UnsupportedIntegration(
                "Pilot OLT adapter (Huawei $PILOT_MODEL $PILOT_FIRMWARE) requires SNMP_V2C read-only access."
            )
        }
        val community = creds?.snmpCommunity?.trim().orEmpty()
        if (community.isBlank()) return ConnectionTestResult.AuthRejected("SNMPv2c read-only community string is not saved in the local vault.")
        val response = SnmpV2cClient.get(
            host,
            asset.managementPort?.toInt() ?: 161,
            community,
            listOf(OID_SYS_DESCR),
            3_000
        )
        return when (response) {
            is SnmpResponse.Success -> {
                // When the first varbind is missing or is not an octet string, the text falls back
                // to "SNMP OLT". That text fails the vendor match below, so the result is
                // UnsupportedIntegration.
                val descr = (response.varBinds.firstOrNull()?.value as? SnmpValue.OctetStringVal)?.value ?: "SNMP OLT"
                // The match is a case-insensitive substring test, so any sysDescr containing
                // "ma5608t" also passes.
                val isHuawei = descr.contains("Huawei", true) || descr.contains("MA58", true) || descr.contains("MA56", true)
                if (!isHuawei) {
                    ConnectionTestResult.UnsupportedIntegration("Device responded to SNMP ($descr), but this pilot targets Huawei MA5800/MA5608T.")
                } else {
                    // Only the first 60 characters of sysDescr are kept as the detail text.
                    ConnectionTestResult.Reachable(response.latencyMs, "Huawei OLT responds over SNMP", descr.take(60))
                }
            }
            is SnmpResponse.Timeout -> ConnectionTestResult.Unreachable(response.message)
            is SnmpResponse.Error -> ConnectionTestResult.AuthRejected(response.message)
        }
    }

    /**
     * Enumerates ONU indexes on one GPON interface. Fails when the PON name cannot be mapped
     * to exactly one OLT interface, so an SNMP index is never attached to the wrong optical path.
     */
    internal suspend fun discoverOnus(
        asset: NetworkAsset,
        creds: DeviceCredentials?,
        ponName: String,
        knownIndexes: Set<String>
    ): List<DiscoveredPonOnu> {
        val status = testConnection(asset, creds)
        if (status !is ConnectionTestResult.Reachable) throw IllegalStateException(
            "ONU discovery requires a reachable Huawei OLT with read-only SNMP configured."
        )
        val host = asset.managementAddress.orEmpty().trim()
        val port = asset.managementPort?.toInt() ?: 161
        val community = checkNotNull(creds).snmpCommunity.trim()
        // Documented indexes have the form "ponIfIndex.ontId". For example, {"17.3", "17.5"}
        // reduces to ["17"].
        val knownPonIndexes = knownIndexes.map { it.substringBefore('.') }.distinct()
        if (knownPonIndexes.size > 1) throw IllegalStateException(
            "The documented ONUs disagree on this PON interface index."
        )
        // With no documented index, the ifIndex comes from matching ponName against interface
        // names.
        val ponIfIndex = knownPonIndexes.singleOrNull() ?: run {
            // Strips an optional GPON/EPON/PON prefix so interface names compare by port only.
            fun portKey(value: String): String =
                value.trim().replace(Regex("""^(?:GPON|EPON|PON)\s*""", RegexOption.IGNORE_CASE), "").trim()

            // This is the IF-MIB ifName column. Each entry's OID ends in the interface's ifIndex.
            val ifNameColumn = "1.3.6.1.2.1.31.1.1.1.1"
            val names = SnmpV2cClient.walkSubtree(host, port, community, ifNameColumn, 512)
            val target = portKey(ponName)
            val matches = names.filter { bind ->
                val value = (bind.value as? SnmpValue.OctetStringVal)?.value.orEmpty()
                // Only names that start with "gpon" are candidates. Because portKey drops the
                // prefix, "GPON 0/1/0" and "0/1/0" compare equal, ignoring case.
                value.startsWith("gpon", true) && portKey(value).equals(target, true)
            }
            // Zero matches and multiple matches both throw. A single match yields the last OID arc
            // as the ifIndex.
            matches.singleOrNull()?.oid?.substringAfterLast('.') ?: throw IllegalStateException(
                "Could not match $ponName to one OLT interface. Check the PON name or document an ONU SNMP index on that port."
            )
        }
        // Both sources of the index must be one numeric arc of 1 to 10 digits before it is
        // appended to an OID.
        check(ponIfIndex.matches(Regex("""[0-9]{1,10}"""))) { "Invalid PON interface index." }
        val statusBase = "$OID_HW_ONT_RUN_STATUS.$ponIfIndex"
        val discovered = mutableListOf<DiscoveredPonOnu>()
        // The walk advances from the column prefix. Each GETNEXT uses the OID returned by the
        // previous step as the new cursor.
        var cursor = statusBase
        var pages = 0
        var response = SnmpV2cClient.getNext(host, port, community, cursor)
        while (true) {
            if (response !is SnmpResponse.Success) throw IllegalStateException(
                "The OLT stopped responding while reading the ONU list. Try again."
            )
            // An empty reply, or a reply with more than one varbind, ends the walk normally.
            val bind = response.varBinds.singleOrNull() ?: break
            // The walk ends once the agent returns an OID outside this interface's rows, such as
            // the next PON or the next column.
            if (!bind.oid.startsWith("$statusBase.") || bind.value is SnmpValue.NoSuchObject) break
            // A returned OID equal to the cursor would make the loop repeat forever, so it is
            // rejected.
            if (bind.oid == cursor) throw IllegalStateException("The OLT returned a repeated ONU entry.")
            cursor = bind.oid
            val state = (bind.value as? SnmpValue.IntegerVal)?.value
            val ontId = bind.oid.removePrefix("$statusBase.")
            // Rows whose state is not 1 or 2, or whose suffix is not a single numeric arc, are
            // skipped. They still move the cursor forward and count toward the page cap.
            if (ontId.matches(Regex("""[0-9]{1,10}""")) && (state == 1L || state == 2L)) {
                // The index is rebuilt in the "ifIndex.ontId" form that poll expects, and it is
                // marked online only when the state is 1.
                discovered += DiscoveredPonOnu("$ponIfIndex.$ontId", state == 1L)
            }
            pages += 1
            // The walk stops after 512 GETNEXT steps. Any ONUs beyond that point are not returned,
            // and no error is raised.
            if (pages >= 512) break
            response = SnmpV2cClient.getNext(host, port, community, cursor)
        }
        return discovered
    }

    /**
     * Unlike discoverOnus, poll never throws for configuration or reachability problems. It
     * reports them through errorBanner and the reachable flag.
     */
    suspend fun poll(asset: NetworkAsset, creds: DeviceCredentials?, linkedOnus: List<Pair<NetworkAsset, String>>): OltReading {
        val now = System.currentTimeMillis()
        val host = asset.managementAddress?.trim().orEmpty()
        val community = creds?.snmpCommunity?.trim().orEmpty()
        if (host.isBlank() || community.isBlank() || asset.parsedMethod != ConnectionMethod.SNMP_V2C) {
            return OltReading(asset.id, false, now, ReadingSource.LIVE_LAN, errorBanner = "Missing SNMPv2c community or OLT management IP")
        }
        val response = SnmpV2cClient.get(host, asset.managementPort?.toInt() ?: 161, community, listOf(OID_SYS_DESCR), 3_000)
        if (response !is SnmpResponse.Success) {
            return OltReading(asset.id, false, now, ReadingSource.LIVE_LAN, errorBanner = "OLT unreachable via SNMPv2c on $host:${asset.managementPort?.toInt() ?: 161}")
        }
        val sysDescr = (response.varBinds.firstOrNull()?.value as? SnmpValue.OctetStringVal)?.value.orEmpty()
        val isHuawei = sysDescr.contains("Huawei", true) || sysDescr.contains("MA58", true) || sysDescr.contains("MA56", true)
        // The device counts as reachable, but no ONU or port readings are taken.
        if (!isHuawei) return OltReading(asset.id, true, now, ReadingSource.LIVE_LAN, errorBanner = "SNMP reachable. This adapter targets Huawei SmartAX OLTs.")

        // Only ONUs with a well-formed, unique SNMP index are polled, so an ambiguous index
        // never borrows another ONU's optical or operational state.
        val indexedOnus = linkedOnus
            .groupBy { it.first.onuSnmpIndex }
            .mapNotNull { (index, matches) ->
                val legal = index?.matches(Regex("""[0-9]{1,10}[.][0-9]{1,10}""")) == true
                // ONUs that share an index are all dropped. For example, two ONUs both set to
                // "17.3" yield no reading for either. The null-index group is dropped as well.
                if (legal && matches.size == 1) matches.single() else null
            }
        // For each PON name this keeps the ifIndex part of its ONUs' indexes. It becomes null when
        // the ONUs on that port disagree, and then the port's status is never requested.
        val indexesByPort = indexedOnus.groupBy({ it.second }) { it.first.onuSnmpIndex!!.substringBefore('.') }
            .mapValues { (_, values) -> values.distinct().singleOrNull() }
        val ponStates = mutableMapOf<String, Boolean?>()
        val onuReadings = mutableListOf<OnuReading>()
        // Each chunk of 12 ONUs becomes one GET of 36 ONU OIDs plus up to 12 interface-status
        // OIDs.
        for (chunk in indexedOnus.chunked(12)) {
            val oids = chunk.flatMap { (onuAsset, _) ->
                val index = onuAsset.onuSnmpIndex
                listOf("$OID_HW_ONT_RUN_STATUS.$index", "$OID_HW_ONT_DOWN_CAUSE.$index", "$OID_HW_ONT_RX_DBM.$index")
            } + chunk.mapNotNull { (_, port) ->
                indexesByPort[port]?.takeUnless { port in ponStates }?.let { "$OID_IF_OPER_STATUS.$it" }
            }.distinct()
            val response = SnmpV2cClient.get(host, asset.managementPort?.toInt() ?: 161, community, oids)
            // A failed chunk stops all later chunks. Readings already collected are kept, and the
            // shortfall shows in the warning built below.
            if (response !is SnmpResponse.Success) break
            val observed = System.currentTimeMillis()
            // Values that are not integers map to null, so those ONUs or ports are treated as
            // having no value.
            val valuesByOid = response.varBinds.associate { it.oid to (it.value as? SnmpValue.IntegerVal)?.value }
            chunk.forEach { (onuAsset, port) ->
                indexesByPort[port]?.let { ifIndex ->
                    when (valuesByOid["$OID_IF_OPER_STATUS.$ifIndex"]) {
                        1L -> ponStates[port] = true
                        // An ifOperStatus of 2 (down) or 7 (lowerLayerDown) marks the port down.
                        // Any other value leaves it unset, and that reaches OltPonPortMetric as
                        // null.
                        2L, 7L -> ponStates[port] = false
                    }
                }
                val index = onuAsset.onuSnmpIndex ?: return@forEach
                // Unknown run-status values are skipped instead of being promoted to "online".
                val state = valuesByOid["$OID_HW_ONT_RUN_STATUS.$index"] ?: return@forEach
                if (state != 1L && state != 2L) return@forEach
                val online = state == 1L
                // A raw power value equal to Int.MAX_VALUE is treated as no reading.
                val rxRaw = valuesByOid["$OID_HW_ONT_RX_DBM.$index"]?.takeUnless { it == Int.MAX_VALUE.toLong() }
                // A down cause is reported only for offline ONUs, and only when the code is
                // positive.
                val disconnect = valuesByOid["$OID_HW_ONT_DOWN_CAUSE.$index"]?.takeUnless { online || it <= 0L }
                // A raw power value of -2150 becomes -21.5 dBm.
                onuReadings += OnuReading(
                    onuAssetId = onuAsset.id,
                    serialNumber = onuAsset.serialNumber ?: onuAsset.name,
                    oltAssetId = asset.id,
                    ponPort = port,
                    online = online,
                    observedAtMs = observed,
                    source = ReadingSource.LIVE_LAN,
                    // The raw value is in hundredths of dBm.
                    rxOpticalDbm = rxRaw?.let { MetricValue.Available(it / 100.0) } ?: MetricValue.Unavailable(),
                    disconnectReason = disconnect?.let { MetricValue.Available(decodeHuaweiDisconnectReason(it.toInt())) }
                        ?: MetricValue.Unavailable(),
                    snmpIndex = index
                )
            }
        }
        // The count is compared with all linked ONUs, including those dropped for malformed or
        // duplicate indexes. Those ONUs therefore count as not responding.
        val warnings = if (linkedOnus.isEmpty()) {
            "Trace ONUs to this OLT and enter their SNMP indexes to see live readings."
        } else if (onuReadings.size < linkedOnus.size) {
            "${onuReadings.size} of ${linkedOnus.size} indexed ONUs responded. Check indexes and firmware."
        } else {
            null
        }
        // Each port entry counts every ONU linked to it, indexed or not. Only ONUs with an online
        // reading count toward the online figure.
        val pons = linkedOnus.groupBy { it.second }.map { (port, values) ->
            OltPonPortMetric(port, ponStates[port], values.size, onuReadings.count { it.ponPort == port && it.online })
        }

        // observedAtMs is the poll start time, while each ONU reading carries the time its chunk
        // returned. Uplink status is always reported as unavailable.
        return OltReading(
            assetId = asset.id, reachable = true, observedAtMs = now, source = ReadingSource.LIVE_LAN,
            uplinkStatus = MetricValue.Unavailable("Uplink interface is not identified"), ponPorts = pons, onuReadings = onuReadings, errorBanner = warnings
        )
    }

    companion object {
        const val PILOT_MODEL = "MA5800-X7"
        const val PILOT_FIRMWARE = "V800R018C10"
        const val PILOT_VENDOR = "Huawei"

        /**
         * This is the scalar instance of sysDescr, fetched by every probe.
         */
        private const val OID_SYS_DESCR = "1.3.6.1.2.1.1.1.0"
        /**
         * This is the IF-MIB ifOperStatus column, indexed by the same ifIndex as the ifName
         * column.
         */
        private const val OID_IF_OPER_STATUS = "1.3.6.1.2.1.2.2.1.8"
        // ONT run status: 1=online, 2=offline.
        private const val OID_HW_ONT_RUN_STATUS = "1.3.6.1.4.1.2011.6.128.1.1.2.46.1.15"
        private const val OID_HW_ONT_RX_DBM = "1.3.6.1.4.1.2011.6.128.1.1.2.51.1.4"
        private const val OID_HW_ONT_DOWN_CAUSE = "1.3.6.1.4.1.2011.6.128.1.1.2.46.1.24"

        /** Maps a Huawei ONT down-cause code to a readable reason. Unknown codes stay explicit. */
        fun decodeHuaweiDisconnectReason(code: Int): String = when (code) {
            // Codes not listed here fall through to "OLT Code #" plus the number, so they are
            // never shown as a known cause.
            1 -> "LOS (Loss of Signal)"
            2 -> "LOSi (ONT Loss of Signal)"
            3 -> "LOFi (Loss of Frame)"
            4 -> "SFi (Signal Fail)"
            5 -> "LOAi (Loss of Acknowledge)"
            6 -> "LOAMi (Loss of PLOAM)"
            7 -> "Deactive (Admin Shutdown)"
            13 -> "DyingGasp (Power Failure)"
            else -> "OLT Code #$code"
        }
    }
}
