/*
 * Logs in to OLT and switch management CLIs over a raw Telnet socket and reads PON port states,
 * switch port tables and ONU inventories from them. Each public method goes through connect, which
 * opens the socket on the IO dispatcher, performs the username and password exchange, and then
 * hands a Session to a lambda. Session.command writes one line and reads until a CLI prompt, a
 * login or password prompt, a deadline or a size cap. Its prompt field is cleared before each
 * command and set only when a CLI prompt ends the reply, so callers check prompt afterwards to
 * tell a finished reply from a cut-off one. The companion parsers turn the raw tables into
 * port-state maps and DiscoveredPonOnu lists.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.model.NetworkAsset
import com.example.model.SwitchPortMetric
import com.example.security.DeviceCredentials
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no fields; each public call opens, uses and closes its own socket through connect.
 */
internal class VsolEponTelnetAdapter {
    /**
     * Thrown by connect for missing credentials, an unaccepted username, a rejected password or a
     * missing CLI prompt, while other failures surface as IllegalStateException from error and
     * check, so callers can tell credential problems apart.
     */
    class LoginRejected(message: String) : IOException(message)

    /** Opens a management Telnet session and logs in. */
    suspend fun test(asset: NetworkAsset, credentials: DeviceCredentials?) = connect(asset, credentials) {}

    /** Reads the BDCOM switch port table. */
    suspend fun bdcomSwitchPorts(asset: NetworkAsset, credentials: DeviceCredentials?): List<SwitchPortMetric> =
        connect(asset, credentials) { session ->
            if (session.prompt.endsWith(">")) {
                // A prompt ending in '>' is user mode, so enable is sent, and its reply is checked
                // for a password-change demand before any password prompt.
                val enable = session.command("enable")
                if (passwordChangePrompt.containsMatchIn(enable)) {
                    error("Switch requested a password change.")
                }
                // Only the last line is tested because read stops as soon as a line matches the
                // password prompt, so that prompt is where the reply ends.
                val lastLine = enable.lineSequence().last().trim()
                if (passwordPrompt.matches(lastLine)) {
                    // connect has already thrown for null credentials, so this only narrows the
                    // type; the login password is reused as the enable password.
                    session.command(requireNotNull(credentials).password)
                }
                // After enable, read must have stopped on a '#' prompt; a '>' or blank prompt
                // means privileged mode was not reached.
                check(session.prompt.endsWith("#")) { "Switch refused enable mode." }
            }
            session.command("terminal length 0")
            // A timeout above 15 seconds makes read wait through idle gaps until the prompt or the
            // 30 second deadline, instead of stopping at the first 2 second lull.
            val table = session.command("show interface brief", 30)
            // A blank prompt means the read ended on the deadline, the size cap or end of stream,
            // so the table may be truncated.
            check(session.prompt.isNotBlank()) { "Incomplete BDCOM switch port table." }
            VendorSwitchPorts.parseBdcom(table)
        }

    /** Lists the physical PON ports and their link states. */
    suspend fun listPorts(asset: NetworkAsset, credentials: DeviceCredentials?): Map<String, Boolean?> = connect(asset, credentials) { session ->
        physicalPonStates(session.command("show interface brief"))
    }

    /** Reads the ONUs of one PON port. */
    suspend fun discover(asset: NetworkAsset, credentials: DeviceCredentials?, port: String): List<DiscoveredPonOnu> {
        // Strips a leading EPON, GPON or PON word, and gives a bare one- or two-digit number slot
        // 0: "PON1" becomes "0/1", "GPON 0/3" becomes "0/3" and "EPON12" becomes "0/12".
        val pon = port.trim().replace(Regex("(?i)^(EPON|GPON|PON)\\s*"), "").let {
            if (it.matches(Regex("[0-9]{1,2}"))) "0/$it" else it
        }
        // Names such as "0/1/2" or "PON123" are rejected here, before any connection is opened.
        require(pon.matches(Regex("[0-9]{1,2}/[0-9]{1,2}"))) { "Use a PON name such as PON1 or GPON 0/1." }
        return connect(asset, credentials) { session ->
            if (!session.prompt.contains("(config", ignoreCase = true)) {
                // This block runs only outside config mode; a session that already shows a config
                // prompt skips enable and configure terminal.
                if (session.prompt.trim().endsWith(">")) {
                    val enable = session.command("enable")
                    if (passwordChangePrompt.containsMatchIn(enable)) {
                        error("The OLT requested a new enable password. The session stopped.")
                    }
                    val adminPasswordPrompt = enable.lineSequence().last().trim()
                    if (passwordPrompt.matches(adminPasswordPrompt)) {
                        val result = session.command(checkNotNull(credentials).password)
                        // Success needs a '#' prompt with no rejection or password-change text in
                        // the reply.
                        check(session.prompt.endsWith("#") && !rejected.containsMatchIn(result) && !passwordChangePrompt.containsMatchIn(result)) {
                            "The Telnet login worked, but the saved password was not accepted for enable mode."
                        }
                    }
                }
                session.command("terminal length 0")
                val context = session.command("configure terminal")
                // The inventory commands below are issued from config context, so failing to enter
                // it stops the read.
                check(session.prompt.contains("(config", ignoreCase = true) && !failurePattern.containsMatchIn(context)) {
                    "The OLT refused CLI configuration context for the read-only inventory commands."
                }
            }
            // The GPON test uses the raw port because pon has already lost its prefix.
            if (port.trim().startsWith("GPON", ignoreCase = true)) return@connect readGpon(session, pon)
            val context = session.command("interface epon $pon")
            // When the OLT rejects "interface epon" or leaves config context, the same port is
            // retried as GPON.
            if (failurePattern.containsMatchIn(context) || !session.prompt.contains("(config", ignoreCase = true)) {
                return@connect readGpon(session, pon)
            }
            val table = session.command("show onu auth-info")
            check(!failurePattern.containsMatchIn(table) && session.prompt.isNotBlank()) {
                "The OLT CLI does not support this EPON inventory command."
            }
            val onus = parseOnus(table, pon)
            // An empty list is accepted only when the table shows a known header, so an empty port
            // differs from an unrecognized format.
            check(onus.isNotEmpty() || table.contains("ONU-ID", ignoreCase = true) || table.contains("LLID", ignoreCase = true)) {
                "The OLT did not return a recognized EPON ONU table for $pon."
            }
            // The optics, status and MAC tables only enrich online ONUs, so they are skipped when
            // none is online.
            if (onus.none { it.online }) return@connect onus
            val opticals = session.command("show onu opm-diag")
            val details = session.command("show onu status")
            // Keys are uppercased indexes such as "EPON0/1:3", matching the index parseOnus
            // builds; the value is the fifth numeric column, or null when it does not parse.
            val optics = opticsRows.findAll(opticals).associate { it.groupValues[1].uppercase() to it.groupValues[2].toDoubleOrNull() }
            // Status rows give the first number after "online" and a MAC; a zero distance is
            // turned into null when the ONU is copied.
            val lengths = distanceRows.findAll(details).associate { it.groupValues[1].uppercase() to it.groupValues[2].toIntOrNull() }
            // The MAC table is optional; a failed read leaves it empty.
            val macRows = try {
                session.command("show pon mac-address-table")
            } catch (exception: IOException) {
                ""
            }
            // Keys are built as "EPON<pon>:<onu>", so a row for EPON0/1 and ONU 3 groups under
            // "EPON0/1:3", the same form as the ONU index.
            val learnedMacsByOnu = learnedMacRows
                .findAll(macRows)
                .filter { it.groupValues[2] == pon }
                .groupBy({ "EPON$pon:${it.groupValues[3]}" }, { it.groupValues[1].uppercase() })
            // Offline ONUs are returned unchanged, without optics, distance or MACs.
            onus.map {
                if (it.online) it.copy(
                    rxDbm = optics[it.index],
                    distanceMeters = lengths[it.index]?.takeIf { fiber -> fiber > 0 },
                    learnedMacs = learnedMacsByOnu[it.index].orEmpty().toSet()
                ) else it
            }
        }
    }

    /** Reads the ONU inventory of the given PON ports with a vendor driver. */
    suspend fun vendorPorts(
        asset: NetworkAsset,
        credentials: DeviceCredentials?,
        driver: com.example.domain.OltDriver,
        ports: List<String>,
        onPortError: ((String, String) -> Unit)? = null,
        states: MutableMap<String, Boolean?>? = null
    ): Map<String, List<DiscoveredPonOnu>> =
        connect(asset, credentials) { session ->
            if (driver !in setOf(com.example.domain.OltDriver.IPCOM_EPON, com.example.domain.OltDriver.CDATA_EPON, com.example.domain.OltDriver.NOKIA_CLI) && session.prompt.endsWith(">")) {
                // Three drivers skip enable; every other driver left at a '>' prompt escalates as
                // in bdcomSwitchPorts.
                val enable = session.command("enable")
                if (passwordChangePrompt.containsMatchIn(enable)) error("OLT requested a password change.")
                if (passwordPrompt.matches(enable.lineSequence().last().trim())) session.command(checkNotNull(credentials).password)
                check(session.prompt.endsWith("#")) { "OLT refused enable mode." }
            }
            // Setup commands run once before any port is read. INTEGRATED_EPON enters config
            // unless the model contains FD13 or every requested port has exactly two slashes, such
            // as "0/0/1"; an empty port list also counts as all.
            val setup = when (driver) {
                com.example.domain.OltDriver.ZTE_CLI ->
                    listOf("configure terminal")
                com.example.domain.OltDriver.AVEIS_GPON, com.example.domain.OltDriver.AVEIS_EPON, com.example.domain.OltDriver.HUAWEI_CLI -> listOf("config")
                com.example.domain.OltDriver.CORELINK_EPON -> listOf("configure terminal")
                com.example.domain.OltDriver.INTEGRATED_EPON -> if ((asset.model ?: "").contains("FD13", true) || ports.all { it.count { c -> c == '/' } == 2 }) emptyList<String>()
                        else listOf("config")
                com.example.domain.OltDriver.BDCOM_EPON, com.example.domain.OltDriver.BDCOM_GPON -> listOf("terminal length 0", "terminal width 256")
                com.example.domain.OltDriver.ATOP_PPSL, com.example.domain.OltDriver.GENERIC -> listOf("terminal length 0", "configure")
                else -> emptyList<String>()
            }
            // This sits outside the per-port catch, so an incomplete setup reply ends the whole
            // call.
            setup.forEach { sendCommand(session, driver, it) }
            // These global tables cover many ports, so each is read once per
            // session instead of once per selected port.
            val globalTables = mutableMapOf<String, String>()
            // The output of these commands is cached in globalTables the first time any port's
            // inventory asks for one of them.
            val globalCommands = setOf(
                "show gpon onu-information",
                "show epon onu-information",
                "show epon active-onu",
                "show olt-all online-onu",
                "show olt-all optical-online-onu",
                "show mac-address epon all",
                "show gpon onu state",
                "show equipment ont status pon"
            )
            // Port states are read only when the caller passes a states map and the driver has a
            // state command listed; otherwise globalStates is empty.
            val globalStates = states
                ?.let { statesRequested ->
                    val stateCommand = when (driver) {
                        com.example.domain.OltDriver.EOL_GPON -> "show interface all"
                        com.example.domain.OltDriver.IPCOM_EPON -> "show interface gpon 1-16"
                        com.example.domain.OltDriver.CDATA_EPON -> "show pon-port state all"
                        com.example.domain.OltDriver.DASAN_GPON -> "show interface all"
                        com.example.domain.OltDriver.Q_OLT_GPON -> "show interface brief"
                        com.example.domain.OltDriver.ATOP_PPSL -> "show interface brief"
                        com.example.domain.OltDriver.NOKIA_CLI -> "show olt-all mac-learning"
                        com.example.domain.OltDriver.FIBERHOME_GPON -> "show pon-info"
                        else -> null
                    }
                    stateCommand?.let {
                        vendorPortStates(driver, sendCommand(session, driver, it))
                    }
                }.orEmpty()
            // Maps a result key to the name the OLT reported. An exact case-insensitive match is
            // used first, then a still unused requested "PON<n>" with n taken from the reported
            // name, so reported "GPON0/3" yields 3 and lands under a requested "PON3"; failing
            // both, the reported name is its own key.
            val requestedStates = buildMap {
                globalStates.forEach { (reported, online) ->
                    val portNumber = reported.substringAfterLast('/').removePrefix("PON").toIntOrNull()
                    val port = ports.firstOrNull { it.equals(reported, true) }
                        ?: ports.firstOrNull {
                            it.equals("PON$portNumber", true) && values.none { mapped -> mapped == reported } && it !in keys
                        } ?: reported
                    put(port, reported)
                    // States are stored under the same keys as the result map, including reported
                    // ports the caller did not request.
                    states?.put(port, online)
                }
            }
            // When states were read, every reported port is inventoried, not only the requested
            // ones; otherwise each requested name is used as both key and port.
            val portCommands = requestedStates.ifEmpty { ports.associateWith { it } }
            require(portCommands.isNotEmpty()) { "Document the physical PON ports for this OLT." }
            portCommands.mapNotNull { (requested, port) ->
                var enteredPonContext = false
                try {
                    val model = asset.model ?: ""
                    // FD13 models address a bare PON number as 0/0/<port>.
                    val reportedPort = if (driver == com.example.domain.OltDriver.INTEGRATED_EPON &&
                        model.contains("FD13", true) && !port.contains('/')
                    ) "0/0/${port.removePrefix("PON")}" else port
                    // VendorPonInventory gets a command runner: global commands come from the
                    // cache, and any other command is sent each time.
                    requested to VendorPonInventory(driver, reportedPort) { command ->
                        if (command in globalCommands) globalTables.getOrPut(command) {
                            sendCommand(session, driver, command)
                        } else sendCommand(session, driver, command).also { result ->
                            if (command.startsWith("interface ")) {
                                // Interface replies are checked with a broader pattern; a match
                                // throws IllegalStateException, which the catch below handles per
                                // port.
                                check(!Regex("(?i)unknown|invalid|error|incomplete|not exist|parameter error").containsMatchIn(result)) {
                                    "OLT rejected $command."
                                }
                                // Set only after the check passes, so a rejected interface command
                                // is not followed by an exit.
                                enteredPonContext = true
                            }
                            // Cleared when the inventory sends its own exit, so finally does not
                            // leave the context twice.
                            if (command == "exit") enteredPonContext = false
                        }
                    }.inventory()
                } catch (exception: IllegalStateException) {
                    // With a callback and a usable session, report the failed
                    // port and go on with the next one.
                    if (onPortError == null || session.prompt.isBlank()) throw exception
                    // Returning null drops the failed port from the result map.
                    onPortError(requested, exception.message ?: "Unrecognized PON inventory.")
                    null
                } finally {
                    // Leaving the interface context means the next port's commands do not start
                    // inside the previous one; HUAWEI_CLI uses quit and the others use exit.
                    if (enteredPonContext && session.prompt.isNotBlank()) {
                        if (driver == com.example.domain.OltDriver.HUAWEI_CLI) sendCommand(session, driver, "quit")
                        else sendCommand(session, driver, "exit")
                    }
                }
            }.toMap()
        }

    /**
     * Gives every vendor command a 90 second deadline, which is long enough that read waits
     * through idle gaps. A blank prompt throws IllegalStateException, which vendorPorts treats as
     * a failure of the current port.
     */
    private fun sendCommand(session: Session, driver: com.example.domain.OltDriver, command: String): String {
        // CDATA_EPON commands get a leading control character before the text.
        val transmitted = if (driver == com.example.domain.OltDriver.CDATA_EPON) "\u0015$command" else command
        val output = session.command(transmitted, 90)
        check(session.prompt.isNotBlank()) { "Incomplete OLT reply to $command." }
        return output
    }

    /** Reads the ONU state table of one GPON port. */
    private fun readGpon(session: Session, pon: String): List<DiscoveredPonOnu> {
        val context = session.command("interface gpon $pon")
        // Both a config prompt and the absence of failure text are required before the ONU table
        // is read.
        check(session.prompt.contains("(config", ignoreCase = true) && !failurePattern.containsMatchIn(context)) {
            "The OLT login worked, but it refused the EPON and GPON inventory context for $pon."
        }
        val table = session.command("show onu state all")
        return parseGponOnus(table, pon).also {
            // As with EPON, an empty list is accepted only when a known table header appears.
            check(it.isNotEmpty() || table.contains("Phase", true) || table.contains("ONU index", true)) {
                "The OLT did not return a recognized GPON ONU table for $pon."
            }
        }
    }

    private suspend fun <T> connect(
        asset: NetworkAsset,
        creds: DeviceCredentials?,
        action: (Session) -> T
    ): T = withContext(Dispatchers.IO) {
        val address = asset.managementAddress?.takeIf { it.isNotBlank() } ?: error("Enter the OLT address.")
        // A blank username or an empty password fails before any connection; the password is not
        // trimmed.
        val credentials = creds?.takeIf { it.username.isNotBlank() && it.password.isNotEmpty() }
            ?: throw LoginRejected("Enter the OLT username and password.")
        // The default is Telnet port 23, and the Long is narrowed to Int for the socket address.
        val port = asset.managementPort ?: 23L
        Socket().use { socket ->
            socket.connect(InetSocketAddress(address, port.toInt()), 5_000)
            // Short socket timeout; Session.read enforces the per-command deadline.
            socket.soTimeout = 2_000
            val session = Session(socket)
            // The first read waits up to 15 seconds and returns once a "Username:" or "login:"
            // line appears.
            val login = session.read()
            if (!loginPrompt.containsMatchIn(login)) error("This port did not return a Telnet login prompt.")
            val passwordResponse = session.command(credentials.username)
            if (
                !passwordPrompt.containsMatchIn(passwordResponse)
            ) {
                throw LoginRejected("The OLT did not accept the username.")
            }
            // read stops on a CLI prompt, which sets prompt, or on another login or password
            // prompt, which leaves it blank and counts as rejected here.
            val cliResponse = session.command(credentials.password)
            if (
                rejected.containsMatchIn(cliResponse) ||
                session.prompt.isBlank()
            ) {
                throw LoginRejected("The OLT rejected the login or did not return a CLI prompt.")
            }
            action(session)
        }
    }

    /**
     * Wraps one connected socket; prompt holds the CLI prompt that ended the last read, or is
     * empty.
     */
    private class Session(socket: Socket) {
        private val input = socket.getInputStream().buffered()
        private val output = socket.getOutputStream()
        var prompt = ""
            private set

        fun command(
            value: String,
            // Seconds to wait for the reply.
            timeoutSeconds: Int = 15
        ): String {
            // Rejecting CR, LF and NUL means one call sends exactly one line.
            require(value.none { it == '\r' || it == '\n' || it == '\u0000' }) { "Invalid line break in Telnet input." }
            // Cleared first so a stale prompt cannot make a failed read look complete.
            prompt = ""
            output.write("$value\r\n".toByteArray())
            output.flush()
            return read(timeoutSeconds)
        }

        fun read(timeoutSeconds: Int = 15): String {
            val result = StringBuilder()
            // For 15 seconds the deadline is now plus 15,000,000,000 nanoseconds.
            val deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L
            // Input is capped at 256 * 1024 characters; reaching the cap returns with a blank
            // prompt.
            while (result.length < 256 * 1024 && System.nanoTime() < deadline) {
                val value = try {
                    input.read()
                } catch (exception: SocketTimeoutException) {
                    // Long commands keep waiting until the deadline; short ones
                    // stop at the first idle gap.
                    if (timeoutSeconds > 15) continue
                    // With nothing read yet, the SocketTimeoutException propagates as an
                    // IOException; with partial text, the read returns what arrived.
                    if (result.isEmpty()) throw exception
                    break
                }
                if (value < 0) break
                // Byte 255 is the Telnet IAC marker, and the byte after it is the Telnet command.
                if (value == 255) {
                    when (val option = input.read()) {
                        in 251..254 -> {
                            val negotiated = input.read()
                            if (negotiated < 0) break
                            // Refuse WILL with DONT and DO with WONT.
                            if (option == 251 || option == 253) {
                                // As a byte, -1 is 255 (IAC); WILL (251) is answered with DONT
                                // (254) and DO (253) with WONT (252), while WONT and DONT get no
                                // reply.
                                output.write(byteArrayOf(-1, (if (option == 251) 254 else 252).toByte(), negotiated.toByte()))
                                output.flush()
                            }
                        }
                        // Byte 250 starts a sub-negotiation, which ends at IAC followed by 240
                        // (SE).
                        250 -> {
                            // Skip a sub-negotiation up to IAC SE.
                            var previous = -1
                            while (System.nanoTime() < deadline) {
                                val next = input.read()
                                if (next < 0) break
                                if (previous == 255 && next == 240) break
                                previous = next
                            }
                        }
                    }
                    // Any other IAC command, including a doubled 255, is dropped without adding
                    // text.
                    continue
                }
                // NUL and CR are skipped, so lines in the result are split on LF only.
                if (value == 0 || value == '\r'.code) continue
                // Each byte becomes one char with the same code.
                result.append(value.toChar())
                // The pager markers are tested only when '-' arrives; the marker text stays in the
                // result.
                if (value == '-'.code && (
                        result.endsWith("--More--", ignoreCase = true) ||
                            result.endsWith("---- More ----", ignoreCase = true) ||
                            result.endsWith("Enter Key To Continue ----", ignoreCase = true)
                    )) {
                    // Answer the pager with a space to get the next page.
                    output.write(32)
                    output.flush()
                    continue
                }
                // The space is sent, but the loop falls through, because ')' cannot end a prompt.
                if (value == ')'.code && result.endsWith("(Q to quit)", ignoreCase = true)) {
                    output.write(32)
                    output.flush()
                }
                // Only '#', ':' and '>' can end a prompt, so the current line is tested only on
                // those characters.
                if (value == '#'.code || value == ':'.code || value == '>'.code) {
                    val line = result.substring(result.lastIndexOf("\n") + 1).trim()
                    // Lines such as "OLT(config)#" or "Switch>" set prompt; a space before the
                    // parenthesized mode does not match.
                    if (cliPrompt.matches(line)) {
                        prompt = line
                        return result.toString()
                    }
                    // Login and password prompts end the read with a blank prompt, so callers see
                    // that the session is not at the CLI.
                    if (loginPrompt.matches(line) || passwordPrompt.matches(line)) {
                        prompt = ""
                        return result.toString()
                    }
                }
            }
            // Reached on the deadline, the size cap or end of stream, with prompt still blank.
            return result.toString()
        }
    }

    companion object {
        /**
         * An optional minus sign, digits and an optional fraction, such as "-23.5".
         */
        private const val number = "-?[0-9]+(?:[.][0-9]+)?"
        private val cliPrompt = Regex("[A-Za-z0-9_.:/-]+(?:\\([^\\r\\n]*\\))?[#>]")
        private val loginPrompt = Regex("(?i)(?:user\\s*name|login)\\s*:")
        private val passwordPrompt = Regex("(?i)password\\s*:")
        private val passwordChangePrompt = Regex("(?i)new password|confirm password|re-enter password|set password")
        private val rejected = Regex("(?i)bad user|bad password|login failed|login incorrect|authentication failed|access denied")
        private val failurePattern = Regex("unknown command|invalid input|no matched|permission denied", RegexOption.IGNORE_CASE)
        /**
         * Captures the index and the fifth number after it as the receive power; the row must end
         * after that number.
         */
        private val opticsRows = Regex("(?im)^\\s*(EPON\\d+/\\d+:\\d+)\\s+(?:$number\\s+){4}($number)\\s*$")
        private val distanceRows = Regex("(?im)^\\s*(EPON\\d+/\\d+:\\d+)\\s+online\\s+(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\\s+(\\d+)\\b")
        /**
         * Groups: 1 is the MAC, 2 is slot/port such as "0/1", and 3 is the ONU number.
         */
        private val learnedMacRows = Regex("(?im)^\\s*\\d+\\s+\\d+\\s+((?:[0-9a-f]{2}:){5}[0-9a-f]{2})\\s+EPON(\\d+/\\d+)\\s+(\\d+)\\s+\\d+")
        /**
         * Groups: 1 is the full index, 2 is slot/port, 3 is the online or offline state, and 4 is
         * the MAC.
         */
        private val onuRow = Regex(
            "(?im)^\\s*(EPON(\\d+/\\d+):\\d+)\\s+-?\\d+\\s+(online|offline)\\s+((?:[0-9a-f]{2}:){5}[0-9a-f]{2})\\b"
        )

        /**
         * The names keep table order because buildMap preserves insertion order.
         */
        internal fun physicalPonNames(table: String): List<String> = physicalPonStates(table).keys.toList()

        /**
         * CDATA_EPON and IPCOM_EPON rows give a bare number that becomes "PON<n>"; other drivers
         * give named ports with zeros after PON removed, so "PON01" becomes "PON1". The first up
         * or down word after the name sets the state, null when there is none, and a later row for
         * the same port replaces an earlier one.
         */
        internal fun vendorPortStates(driver: com.example.domain.OltDriver, table: String): Map<String, Boolean?> {
            val pattern = when (driver) {
                com.example.domain.OltDriver.CDATA_EPON -> Regex("(?i)SLOT\\s+\\d+\\s+OLT\\s+(\\d+)\\s+BRIDGE CFG")
                com.example.domain.OltDriver.IPCOM_EPON -> Regex("^\\s*\\d+/\\d+\\s+(\\d+)\\s+\\d+\\s")
                else -> Regex("(?i)^\\s*((?:EPON|GPON|PON)\\d+(?:/\\d+)?)\\s+")
            }
            return table.lineSequence().mapNotNull { line ->
                val match = pattern.find(line) ?: return@mapNotNull null
                val name = match.groupValues[1].uppercase()
                val port = name.toIntOrNull()?.let { "PON$it" }
                    ?: name.replace(Regex("^PON0+(?=\\d)"), "PON")
                val online = Regex("(?i)\\b(up|down)\\b")
                    .find(line.substring(match.range.last + 1))
                    ?.value
                    ?.equals("up", true)
                port to online
            }.toMap()
        }

        internal fun physicalPonStates(table: String): Map<String, Boolean?> {
            // Only lines that begin with an EPON or GPON slot/port name, such as "GPON0/1", are
            // read.
            val cabinetPortIsFirst = Regex("^\\s*((?:EPON|GPON)\\d+/\\d+)(?=\\s|$)", RegexOption.IGNORE_CASE)
            // Matches up or down near the end of the line, optionally followed by a duplex or mode
            // word, one more field and an EPON or GPON word.
            val lineStatus = Regex(
                "(?:^|\\s)(up|down)(?:\\s+(?:full|half|auto|--?)(?:\\s+\\S+)?)?(?:\\s+(?:EPON|GPON))?\\s*$",
                RegexOption.IGNORE_CASE
            )
            // Cursor-right escapes are replaced with a space so the columns stay apart.
            val cursorGap = Regex("\\x1b?\\[(\\d+)C")
            return buildMap<String, Boolean?> {
                table.lineSequence().forEach { rawLine ->
                    val line = rawLine.replace(cursorGap, " ")
                    val name = cabinetPortIsFirst.find(line) ?: return@forEach
                    val status = lineStatus.find(line.substring(name.range.last + 1))
                        ?.groupValues?.get(1)
                    val port = name.groupValues[1].uppercase()
                    // A row without a state never replaces a known state.
                    if (status == null && containsKey(port)) return@forEach
                    // "GPON0/1 ... up" stores true, "down" stores false, and no state stores null.
                    put(port, status?.equals("up", true))
                }
            }
        }

        internal fun parseGponOnus(table: String, pon: String): List<DiscoveredPonOnu> {
            // Keep only rows of the selected PON port.
            val selectedPort = pon.substringAfterLast('/').toIntOrNull() ?: return emptyList()
            val strippedCursorMovement = Regex("\\x1b?\\[\\d+C")
            // Matches "1/1/3:7" or "3:7", giving port 3 and ONU 7; "0/3:7" has only one slash and
            // does not match.
            val fullIndex = Regex("(?:\\d+/\\d+/)?(\\d+):(\\d+)")
            return table.lineSequence().mapNotNull { raw ->
                val columns = strippedCursorMovement.replace(raw, " ").trim()
                    .split(Regex("\\s+"))
                val index = fullIndex.matchEntire(columns.firstOrNull().orEmpty())
                    ?: return@mapNotNull null
                // Rows need at least five columns and the selected port number.
                if (columns.size < 5 || index.groupValues[1].toIntOrNull() != selectedPort) return@mapNotNull null
                // The fifth column holds the serial when it looks like one.
                val serial = columns[4].takeIf { it.matches(Regex("[A-Za-z0-9]{8,32}")) }
                // A fourth column of "working" means online; "1/1/3:7" with pon "0/3" becomes
                // index "GPON0/3:7".
                DiscoveredPonOnu("GPON$pon:${index.groupValues[2]}", columns[3].equals("working", true), serial = serial)
            }.distinctBy { it.index }.toList()
        }

        internal fun parseOnus(table: String, pon: String): List<DiscoveredPonOnu> =
            onuRow.findAll(table).filter { it.groupValues[2] == pon }.map {
                // The index and MAC are uppercased; duplicate indexes keep the first row.
                DiscoveredPonOnu(it.groupValues[1].uppercase(), it.groupValues[3].equals("online", true), it.groupValues[4].uppercase())
            }.distinctBy { it.index }.toList()
    }
}
