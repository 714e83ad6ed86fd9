/*
 * Builds a list of the ONUs on one PON port by sending vendor-specific CLI commands through the
 * supplied command function and parsing the returned text with regular expressions. The
 * constructor reduces the port argument to a numeric path and its last segment, and every command,
 * regex and row index is built from these. inventory picks a parser by driver. Each parser first
 * reads the ONU roster with put. Follow-up commands, where a parser has them, are skipped when the
 * roster is empty; otherwise they fill receive power, distance and learned MACs into the same map
 * through rx, distance and learned, which only update ONU ids that are already present.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.domain.OltDriver
import java.util.Locale

/**
 * command sends one CLI line and returns its full output; some parsers call it only to change CLI
 * mode and ignore what it returns.
 */
internal class VendorPonInventory(
    private val driver: OltDriver,
    port: String,
    private val command: (String) -> String
) {
    /**
     * The port as given, minus any EPON/GPON/PON prefix: one to four slash-separated numbers such
     * as 0/3, used verbatim in command text and in regexes.
     */
    private val path: String
    /**
     * The last path segment as a number, so both "3" and "0/3" give 3, and toInt drops leading
     * zeros.
     */
    private val ponNumber: Int
    // Matches colon/dash separated or dotted (Cisco style) MAC addresses.
    private val mac = "(?:[\\da-f]{2}(?:[:-][\\da-f]{2}){5}|[\\da-f]{4}(?:\\.[\\da-f]{4}){2})"
    /**
     * ONU rows keyed by the ONU number as text, or by port:ONU for the integrated driver. A
     * repeated put replaces the row without changing its position, and the map is kept for the
     * life of the instance.
     */
    private val rows = linkedMapOf<String, DiscoveredPonOnu>()

    init {
        // The strip ignores case and removes the spaces after the prefix, so "GPON 0/3" and
        // "pon0/3" both become 0/3; only a leading prefix is removed.
        val cleaned = port.trim().replace(Regex("(?i)^(?:EPON|GPON|PON)\\s*"), "")
        require(cleaned.matches(Regex("\\d{1,3}(?:/\\d{1,3}){0,3}"))) {
            "Specify the physical PON number or slot/port."
        }
        path = cleaned
        ponNumber = path.substringAfterLast('/').toInt()
    }

    /**
     * Adds a frame when only a port number was given: path "5" with frame 0 gives 0/5, while "1/5"
     * is returned unchanged.
     */
    private fun address(frame: Int) = if (path.contains('/')) path else "$frame/$ponNumber"

    /**
     * Turns any MAC notation into colon-separated pairs, e.g. aabb.ccdd.eeff becomes
     * AA:BB:CC:DD:EE:FF.
     */
    private fun normalized(raw: String) = raw.filter(Char::isLetterOrDigit)
        .uppercase(Locale.ROOT)
        .chunked(2)
        .joinToString(":")

    /**
     * Hands each match's group list (index 0 is the whole match) to accept and returns the cleaned
     * output, so callers can check it for an empty table.
     */
    private fun read(cmd: String, pattern: String, accept: (List<String>) -> Unit): String {
        // The pager prompt is turned into a line break so rows split across pages still match.
        val text = command(cmd)
            .replace("Press any key to continue (Q to quit)", "\n", ignoreCase = true)
        Regex(
            pattern,
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        ).findAll(text).forEach { match -> accept(match.groupValues) }
        return text
    }

    private fun put(
        id: String,
        index: String,
        up: Boolean,
        mac: String? = null,
        serial: String? = null
    ) {
        rows[id] = DiscoveredPonOnu(index, up, mac?.let(::normalized), serial = serial)
    }

    private fun rx(id: String, value: String) {
        // Power is only recorded for rows that exist and are online. Text that isn't a number, or
        // that parses to infinity or NaN, stores null over any earlier value.
        rows[id]?.takeIf { it.online }?.let { row ->
            rows[id] = row.copy(rxDbm = value.toDoubleOrNull()?.takeIf { dbm ->
                kotlin.math.abs(dbm) <= Double.MAX_VALUE
            })
        }
    }

    private fun distance(id: String, value: String) {
        // Distances are truncated to whole meters and kept only when positive, so "12.7" gives 12
        // and "0" gives null. Offline rows are updated too.
        rows[id]?.let { row ->
            rows[id] = row.copy(distanceMeters = value.toDoubleOrNull()?.toInt()?.takeIf { it > 0 })
        }
    }

    private fun learned(id: String, address: String) {
        // MACs reported for ONU ids that are not in the roster are dropped.
        rows[id]?.let { row ->
            rows[id] = row.copy(learnedMacs = row.learnedMacs + normalized(address))
        }
    }

    /**
     * Status words are compared in lowercase against a fixed set; any other word, offline
     * included, counts as down.
     */
    private fun online(status: String) = status.lowercase(Locale.ROOT) in setOf(
        "up", "online", "registered", "register", "active", "working",
        "config", "configured", "auto-configured", "operational"
    )

    fun inventory(): List<DiscoveredPonOnu> {
        // Each parser returns only the output of its roster command, and that text is what the
        // empty-table check below inspects.
        val output = when (driver) {
            OltDriver.BDCOM_EPON, OltDriver.BDCOM_GPON -> bdcom()
            OltDriver.CDATA_EPON -> cdata()
            OltDriver.IPCOM_EPON -> ipcom()
            OltDriver.ATOP_PPSL, OltDriver.GENERIC, OltDriver.AVEIS_GPON -> neutral()
            OltDriver.AVEIS_EPON -> aveis()
            OltDriver.CORELINK_EPON -> corelink()
            OltDriver.INTEGRATED_EPON -> integrated()
            OltDriver.HUAWEI_CLI, OltDriver.ZTE_CLI, OltDriver.NOKIA_CLI -> branded()
            else -> error("No CLI inventory for ${driver.label}")
        }
        // An empty result is only accepted when the output shows an empty or header-only table.
        val emptyRoster = Regex(
            "(?im)^\\s*(?:total\\s*:\\s*0\\b" +
                "|Interface\\s+\\S+\\s+has registered 0 ONUs" +
                "|.*(?:ONT-ID|ONU-ID|Interface|IntfName|OnuId|ONT ID|ONU ID|Port\\s+ONU|Port\\s+ONT|PON/ONU|PON/ONT)\\s+.*(?:MAC|state|status|vendor|serial|SN).*)"
        ).containsMatchIn(output)
        // Output that holds only a header line with ONU-ID and MAC columns yields an empty list.
        // Unrelated text, or a layout no regex matched, raises an error.
        if (rows.isEmpty() && !emptyRoster) {
            error("No recognized ${driver.label} inventory table for PON $path")
        }
        return rows.values.toList()
    }

    private fun bdcom(): String {
        val kind = if (driver == OltDriver.BDCOM_GPON) "gpon" else "epon"
        // base is the interface name as the OLT prints it, e.g. epon0/3 for port "3", and every
        // row is found by its base:onu prefix.
        val base = "$kind${address(0)}"
        // GPON ONUs are identified by serial number, EPON ONUs by MAC address.
        val idPattern = if (kind == "gpon") "[A-Z\\d]{2,}:[\\da-f]{4,}" else mac
        // The number of tokens skipped between the id and the status differs: two for EPON, one
        // for GPON. The id goes to mac for EPON and to serial for GPON.
        return read("show $kind onu-information",
            "^\\s*$base:(\\d+)[ \\t]+\\S+[ \\t]+[^\\r\\n]+?[ \\t]+($idPattern)(?:[ \\t]+\\S+){${if (kind == "epon") 2 else 1}}[ \\t]+(\\S+)"
        ) { m -> put(m[1], base.uppercase(Locale.ROOT) + ":" + m[1], online(m[3]), m[2].takeIf { kind == "epon" }, m[2].takeIf { kind == "gpon" }) }.also {
            // return it leaves bdcom with the roster output and skips every follow-up command when
            // no ONU was found.
            if (rows.isEmpty()) return it
            val diagnostic = if (kind == "gpon") "onu-optical" else "onu-ctc-optical"
            read("show $kind $diagnostic-transceiver-diagnosis interface $base",
                "^\\s*$base:(\\d+)(?:[ \\t]+\\S+){${if (kind == "gpon") 3 else 4}}[ \\t]+(\\S+)"
            ) { m -> rx(m[1], m[2]) }
            if (kind == "gpon") {
                read("show gpon active-onu interface $base",
                    "^\\s*$base:(\\d+)[^\\r\\n]+?[ \\t]+([\\d.]+)[ \\t]*$"
                ) { m -> distance(m[1], m[2]) }
            } else {
                read("show epon active-onu",
                    "^\\s*$base:(\\d+)(?:[ \\t]+\\S+){3}[ \\t]+(\\d+)"
                ) { m -> distance(m[1], m[2]) }
            }
            // A MAC table line counts for an ONU when it holds a MAC followed later on the same
            // line by base:onu.
            read("show mac address-table ${if (kind == "gpon") "dynamic " else ""}interface $base",
                "($mac)[^\\r\\n]*?\\b$base:(\\d+)\\b"
            ) { m -> learned(m[2], m[1]) }
        }
    }

    private fun cdata(): String {
        // Rows are indexed as EPON1/N:onu whatever the path is, and 0* allows leading zeros in the
        // printed port column.
        return read("show olt $ponNumber all-onu-info",
            "^\\s*0*$ponNumber\\s+(\\d+)\\s+($mac)\\s+(\\S+)"
        ) { m -> put(m[1], "EPON1/$ponNumber:${m[1]}", online(m[3]), m[2]) }.also {
            if (rows.isEmpty()) return it
            // The olt-all listings cover every port, so the 0*N prefix limits them to this one.
            // Distance is the third column after the MAC, and receive power sits in the same
            // column of the optical listing.
            read("show olt-all online-onu",
                "^\\s*0*$ponNumber\\s+(\\d+)\\s+$mac\\s+\\S+\\s+\\S+\\s+(\\d+)"
            ) { m -> distance(m[1], m[2]) }
            read("show olt-all optical-online-onu",
                "^\\s*0*$ponNumber\\s+(\\d+)\\s+$mac\\s+\\S+\\s+\\S+\\s+(\\S+)"
            ) { m -> rx(m[1], m[2]) }
            // The columns are an index, the MAC, the ONU number and a further number; no port
            // column is matched here.
            read("show olt $ponNumber mac-address-table",
                "^\\s*\\d+\\s+($mac)\\s+(\\d+)\\s+\\d+"
            ) { m -> learned(m[2], m[1]) }
        }
    }

    private fun ipcom(): String {
        return read("show ont info pon$ponNumber all",
            "^\\s*pon0*$ponNumber\\s+(\\d+)\\s+($mac)\\s+\\S+\\s+(\\S+)"
        ) { m -> put(m[1], "EPON0/$ponNumber:${m[1]}", online(m[3]), m[2]) }.also {
            if (rows.isEmpty()) return it
            // Optical rows start with the bare ONU number, and receive power is the third column
            // after the MAC.
            read("show ont optical-info pon$ponNumber all",
                "^\\s*(\\d+)\\s+$mac\\s+\\S+\\s+\\S+\\s+(\\S+)"
            ) { m -> rx(m[1], m[2]) }
            // Learned MACs are tied to an ONU through the ponN/onu location column.
            read("show mac-address port epon pon$ponNumber with-ont-location",
                "^\\s*($mac)\\s+\\d+\\s+pon$ponNumber\\s+pon$ponNumber/(\\d+)"
            ) { m -> learned(m[2], m[1]) }
        }
    }

    private fun neutral(): String {
        // Only AVEIS_GPON puts the port in each command. The other drivers enter the port's
        // interface mode first and leave it with exit before the MAC table query.
        val aveis = driver == OltDriver.AVEIS_GPON
        if (!aveis) command("interface gpon $ponNumber")
        return read(if (aveis) "show ont-info $ponNumber all" else "show ont-info all",
            "^\\s*0*$ponNumber/(\\d+)\\s+(\\S+)\\s+\\S+\\s+(\\S+)"
        ) { m -> put(m[1], "GPON0/$ponNumber:${m[1]}", online(m[3]), serial = m[2]) }.also {
            if (rows.isEmpty()) return it
            // The value taken is the dBm figure after the first dBm reading that follows the mA
            // column.
            read(if (aveis) "show ont-optical gpon $ponNumber" else "show ont-optical all",
                "^\\s*0*$ponNumber/(\\d+)[^\\r\\n]*?\\bmA\\s+\\S+\\s*dBm\\s+(-?[\\d.]+)\\s*dBm"
            ) { m -> rx(m[1], m[2]) }
            if (!aveis) command("exit")
            read("show mac-address port gpon $ponNumber",
                "^\\s*\\d+\\s+($mac)\\s+\\d+\\s+PON0*$ponNumber\\s+(\\d+)"
            ) { m -> learned(m[2], m[1]) }
        }
    }

    private fun aveis(): String {
        return read("show onu-info $ponNumber all",
            "^\\s*0*$ponNumber/(\\d+)\\s+($mac)\\s+(\\S+)"
        ) { m -> put(m[1], "EPON0/$ponNumber:${m[1]}", online(m[3]), m[2]) }.also {
            if (rows.isEmpty()) return it
            read("show optical-diag $ponNumber",
                "^\\s*0*$ponNumber/(\\d+)[^\\r\\n]*?\\bmA\\s+\\S+\\s*dBm\\s+(-?[\\d.]+)\\s*dBm"
            ) { m -> rx(m[1], m[2]) }
            // The all-port MAC listing is limited to this port by its PON0*N prefix.
            read("show mac-address epon all",
                "^\\s*PON0*$ponNumber\\s+(\\d+)\\s+($mac)"
            ) { m -> learned(m[1], m[2]) }
        }
    }

    private fun corelink(): String {
        // compact is the path, or 1/N for a bare port, and serves both as the interface entered
        // and as the index prefix.
        val compact = address(1)
        command("interface epon $compact")
        // One listing gives roster and power together: status must be Up or Down, and power is the
        // ninth token after it. Because of this, rx sees the row that put has just made.
        return read("show onu optical-ddm all",
            "\\d+/\\d+:(\\d+)\\s+($mac)\\s+(Up|Down)(?:[ \\t]+\\S+){8}[ \\t]+(\\S+)"
        ) { m ->
            put(m[1], "EPON${compact}:${m[1]}", online(m[3]), m[2])
            rx(m[1], m[4])
        }
    }

    private fun integrated(): String {
        // A three-segment path such as 0/1/3 names one port under frame 0/1. Anything else is
        // treated as a frame, entered as interface mode, and rows from all of its ports are read.
        val frameOnly = path.count { it == '/' } != 2
        val frame = if (frameOnly) address(0) else path.substringBeforeLast('/')
        if (frameOnly) command("interface epon $frame")
        val selectedPort = if (frameOnly) "\\d+" else ponNumber.toString()
        return read("show ont info all",
            "^\\s*$frame\\s+($selectedPort)\\s+(\\d+)\\s+($mac)\\s+\\S+\\s+(\\S+)"
        ) { m ->
            val id = "${m[1]}:${m[2]}"
            put(id, "EPON$frame/$id", online(m[4]), m[3])
        }.also {
            // Optical data is fetched once for each distinct port seen in the roster, and only in
            // frame mode.
            if (frameOnly) rows.keys.map { id -> id.substringBefore(':') }.distinct().forEach { portNo ->
                read("show ont optical-info $portNo all",
                    "^\\s*$frame\\s+$portNo\\s+(\\d+)\\s+$mac\\s+\\S+\\s+\\S+\\s+(\\S+)"
                ) { m -> rx("$portNo:${m[1]}", m[2]) }
            }
        }
    }

    private fun branded(): String = when (driver) {
        OltDriver.HUAWEI_CLI -> {
            // A bare port defaults to 0/0/N, and the interface command takes the path without its
            // port, e.g. 0/0.
            val huaweiPath = if (path.contains('/')) path else "0/0/$ponNumber"
            command("interface gpon ${huaweiPath.substringBeforeLast('/')}")
            // Only lines whose status is online or offline match, and the second column is the
            // serial number.
            read("display ont info $ponNumber all",
                "^\\s*$huaweiPath\\s+(\\d+)\\s+(\\S+)\\s+\\S+\\s+(online|offline)\\b"
            ) { m -> put(m[1], "GPON$huaweiPath:${m[1]}", online(m[3]), serial = m[2]) }.also {
                // Power is the first of the two decimal figures that follow the ONU number.
                if (rows.isNotEmpty()) read("display ont optical-info $ponNumber all",
                    "^\\s*(\\d+)\\s+(-?\\d+\\.\\d+)\\s+-?\\d+\\.\\d+"
                ) { m -> rx(m[1], m[2]) }
            }
        }
        OltDriver.ZTE_CLI -> {
            // ZTE rows carry only state, with no serial or MAC, and a bare port is matched as
            // gpon-onu_1/1/N:onu.
            val ztePath = if (path.contains('/')) path else "1/1/$ponNumber"
            read("show gpon onu state",
                "^\\s*gpon-onu_$ztePath:(\\d+)\\s+\\S+\\s+\\S+\\s+(\\S+)"
            ) { m -> put(m[1], "GPON$ztePath:${m[1]}", online(m[2])) }
        }
        else -> {
            // Nokia paths default to 1/1/1/N, and the ONU number follows them after a slash.
            val nokiaPath = if (path.contains('/')) path else "1/1/1/$ponNumber"
            read("show equipment ont status pon",
                "^\\s*$nokiaPath/(\\d+)\\s+(\\S+)\\s+\\S+\\s+(\\S+)"
            ) { m -> put(m[1], "GPON$nokiaPath:${m[1]}", online(m[3]), serial = m[2]) }
        }
    }
}
