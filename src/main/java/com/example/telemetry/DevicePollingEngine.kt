/*
 * Collects telemetry from routers, OLTs and managed switches, either live over the network or as
 * canned simulator data, and also runs one-off connection tests per asset. A live sweep first
 * works out which ONU assets hang off which OLT PON port by walking the physical connections
 * upstream, drops stored ONU readings that topology no longer supports, then polls the devices
 * concurrently and grades overall connectivity from the attempt and failure counts. OLT inventory
 * reads go through readPon for a single port or vendorPorts for several, and inventoryReading
 * joins the returned rows to the mapped ONUs to build an OltReading. Backoff state and the
 * concurrency semaphore live on the engine instance, so they carry over from one sweep to the
 * next.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.domain.GuidedPort
import com.example.domain.OltDriver
import com.example.domain.PortKind
import com.example.domain.ServingPon
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.ConnectionTestResult
import com.example.model.MetricValue
import com.example.model.MikroTikReading
import com.example.model.MonitoringConnectivityState
import com.example.model.NetworkAsset
import com.example.model.OltInventoryOnu
import com.example.model.OltPonPortMetric
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.PortConnection
import com.example.model.PppoeSessionMetric
import com.example.model.ReadingSource
import com.example.model.RouterInterfaceMetric
import com.example.model.SimulatorScenario
import com.example.model.SubscriberRecord
import com.example.model.SwitchPortMetric
import com.example.model.SwitchReading
import com.example.security.DeviceCredentialVault
import com.example.security.DeviceCredentials
import java.net.ConnectException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Holds one adapter per device family plus the credential vault. Every adapter has a default
 * instance, so callers need to supply only the vault.
 */
class DevicePollingEngine(
    internal val credentialVault: DeviceCredentialVault,
    internal val mikroTikAdapter: MikroTikRouterOsAdapter = MikroTikRouterOsAdapter(),
    internal val pilotOltAdapter: PilotOltAdapter = PilotOltAdapter(),
    internal val switchAdapter: ManagedSwitchAdapter = ManagedSwitchAdapter(),
) {

    /**
     * Has four permits, so at most four coroutines that acquire it run their guarded section at
     * the same time.
     */
    internal val concurrencySemaphore = Semaphore(4)
    /**
     * Maps a device id to the wall-clock time in ms until which it should be skipped.
     * recordBackoff writes it, and it is a concurrent map because devices are polled in parallel.
     */
    internal val backoffUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Counts consecutive misses per device id. recordBackoff reads it to double the skip window on
     * each miss.
     */
    internal val failureCounts = ConcurrentHashMap<String, Int>()

    /**
     * Looks up credentials by the OLT's id and lets them override the endpoint. The PON is then
     * read on the IO dispatcher, with knownIndexes passed through to the generic OLT adapter.
     */
    internal suspend fun discoverPonOnus(
        pon: ServingPon,
        knownIndexes: Set<String>,
    ): List<DiscoveredPonOnu> = withContext(Dispatchers.IO) {
        val credentials = credentialVault.getCredentials(pon.olt.id)
        val endpoint = credentials?.endpointFor(pon.olt) ?: pon.olt
        readPon(endpoint, credentials, pon.port, knownIndexes)
    }

    /**
     * Read one PON's ONU table over whichever driver the OLT uses.
     */
    private suspend fun readPon(
        endpoint: NetworkAsset,
        creds: DeviceCredentials?,
        port: String,
        knownIndexes: Set<String> = emptySet(),
    ): List<DiscoveredPonOnu> {
        // fromId yields null for an unrecognised driver id, and that case takes the same path as
        // drivers without vendor inventory.
        val driver = OltDriver.fromId(endpoint.oltDriverId)
        // Drivers without vendor inventory are read according to the connection method.
        if (driver == null || !driver.vendorInventory) {
            // For this driver the CLI expects GPON-prefixed names. For example "PON 0/1" loses its
            // "PON" prefix, becomes "0/1", and is sent as "GPON 0/1". A name that already starts
            // with GPON, in any case, is left as is.
            val ponName = if (driver == OltDriver.VSOL_GPON && !port.startsWith("GPON", ignoreCase = true)) {
                "GPON " + port.removePrefix("PON").trim()
            } else {
                port
            }
            return when (endpoint.parsedMethod) {
                ConnectionMethod.OLT_TELNET -> {
                    try {
                        // Telnet is tried first, using the CLI-style port name.
                        VsolEponTelnetAdapter().discover(endpoint, creds, ponName)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that a cancelled coroutine never falls
                        // through to the web fallback or gets wrapped as a read error.
                        throw error
                    } catch (error: Exception) {
                        // The web fallback runs only when a web port is stored. Without one, the
                        // Telnet error is rethrown wrapped, and the port defaults to 23 in the
                        // message when none is recorded.
                        val webPort = creds?.oltWebPort
                            ?: throw IllegalStateException("Telnet port ${endpoint.managementPort ?: 23}: ${error.localizedMessage ?: "inventory read failed"}", error)
                        try {
                            // The endpoint is copied with its management port swapped to the web
                            // port. The web adapter gets the designed port name, not the
                            // GPON-rewritten one.
                            VsolEponWebAdapter().discover(endpoint.copy(managementPort = webPort.toLong()), creds, port)
                        } catch (webError: CancellationException) {
                            throw webError
                        } catch (webError: Exception) {
                            // When both transports fail, the message carries both failures on
                            // separate lines and the web error becomes the cause. Callers such as
                            // pollVsol test that cause.
                            throw IllegalStateException(
                                "Telnet port ${endpoint.managementPort ?: 23}: ${error.localizedMessage ?: "inventory read failed"}\nWeb port $webPort: ${webError.localizedMessage ?: "inventory read failed"}",
                                webError,
                            )
                        }
                    }
                }
                // All other methods, including an unparsed one, go to the generic OLT adapter,
                // which is the only reader that receives knownIndexes.
                ConnectionMethod.VSOL_EPON_WEB -> VsolEponWebAdapter().discover(endpoint, creds, port)
                else -> pilotOltAdapter.discoverOnus(endpoint, creds, port, knownIndexes)
            }
        }
        // Vendor OLTs are read through the shared multi-port path with a single port; its one entry
        // may be keyed by the CLI name (GPON-prefixed), not the designed one.
        return vendorPorts(endpoint, creds, driver, listOf(port)).values.singleOrNull()
            ?: throw IllegalStateException("The OLT did not report $port.")
    }

    /**
     * Read the ONU tables of the given PON ports off one vendor OLT.
     *
     * [onPortError] reports ports that failed without sinking the ones that read.
     */
    private suspend fun vendorPorts(
        endpoint: NetworkAsset,
        creds: DeviceCredentials?,
        driver: OltDriver,
        ports: List<String>,
        states: MutableMap<String, Boolean?>? = null,
        onPortError: ((port: String, error: String) -> Unit)? = null,
    ): Map<String, List<DiscoveredPonOnu>> = withContext(Dispatchers.IO) {
        // Only the presence of the address is checked here; the value itself is not used further
        // in this method.
        endpoint.managementAddress ?: throw IllegalStateException("No management address is recorded.")
        val credentials = creds ?: throw IllegalStateException("No OLT credential is stored for this asset.")
        // Applies the same GPON renaming as readPon, so a designed "PON 0/2" is requested as "GPON
        // 0/2" for that driver.
        val cliPorts = ports.map { port ->
            if (driver == OltDriver.VSOL_GPON && !port.startsWith("GPON", ignoreCase = true)) {
                "GPON " + port.removePrefix("PON").trim()
            } else {
                port
            }
        }
        // The driver's method picks the transport: OLT_WEB drivers read the web UI, every other
        // driver the vendor CLI over Telnet.
        readVendorPorts(driver, endpoint, credentials, cliPorts, onPortError, states)
    }

    /** Inventory sweep for a vendor OLT: every PON's ONU table, with per-PON errors
     *  surfaced in the reading. */
    internal suspend fun pollVendor(
        endpoint: NetworkAsset,
        creds: DeviceCredentials?,
        driver: OltDriver,
        mappedOnus: List<Pair<NetworkAsset, String>>,
    ): OltReading {
        // Every PON port documented for this OLT is read in a single vendor session, in the order
        // GuidedPort returns them.
        val ports = GuidedPort.forAsset(endpoint).filter { it.kind == PortKind.PON }.map { it.name }
        val errors = LinkedHashMap<String, String>()
        val states = LinkedHashMap<String, Boolean?>()
        return try {
            // The callback collects per-port failures in insertion order, so a failed port does
            // not abort the others. The states map is handed to the reader, and the oper-state of
            // each port is read back from it when metrics are built.
            val perPort = vendorPorts(endpoint, creds, driver, ports, states) { port, error -> errors[port] = error }
            // Each port that read yields a metric with its registered and online counts. Each
            // failed port adds a zero-count metric marked inventoryAvailable = false, so the UI
            // can tell an empty PON from an unread one.
            val metrics = perPort.map { (port, onus) ->
                OltPonPortMetric(port, states[port], onus.size, onus.count { it.online })
            } + errors.keys.map { port ->
                OltPonPortMetric(port, states[port], 0, 0, inventoryAvailable = false)
            }
            val inventory = perPort.flatMap { (port, onus) ->
                onus.map {
                    OltInventoryOnu(port, it.index, it.online, it.mac, it.rxDbm, it.distanceMeters, it.serial, it.learnedMacs)
                }
            }
            // Only the first failure is surfaced, formatted as "port: reason". The remaining
            // failures still appear as their unavailable port metrics.
            val sample = errors.entries.firstOrNull()?.let { "${it.key}: ${it.value}" }
            // Reaching this line means the session itself worked, so the OLT counts as reachable
            // even if some ports failed.
            inventoryReading(endpoint, mappedOnus, metrics, inventory, reachable = true, operatorMessage = sample)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure of the whole read, such as a missing address or credential or a session
            // error, yields an unreachable reading with no ports. Its banner is prefixed with the
            // driver label.
            OltReading(
                assetId = endpoint.id,
                reachable = false,
                observedAtMs = System.currentTimeMillis(),
                source = ReadingSource.LIVE_LAN,
                errorBanner = "${driver.label}: ${error.localizedMessage ?: "Inventory read failed."}",
            )
        }
    }

    /**
     * Reads an OLT that has no vendor inventory one PON at a time. When the method is Telnet, it
     * first logs in and lists the ports with their optical state.
     */
    internal suspend fun pollVsol(
        endpoint: NetworkAsset,
        creds: DeviceCredentials?,
        mappedOnus: List<Pair<NetworkAsset, String>>,
    ): OltReading {
        val ports = GuidedPort.forAsset(endpoint).filter { it.kind == PortKind.PON }.map { it.name }
        var reachable = false
        val optical = if (endpoint.parsedMethod == ConnectionMethod.OLT_TELNET) {
            // reachable becomes true only once the Telnet login test passes. If listPorts then
            // throws, the OLT stays reachable but the optical map is empty.
            try {
                VsolEponTelnetAdapter().test(endpoint, creds)
                reachable = true
                VsolEponTelnetAdapter().listPorts(endpoint, creds)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                emptyMap()
            }
        } else {
            emptyMap()
        }
        // Keys the optical states by normalized port name, so that for example "EPON0/1" and "PON
        // 0/1" both land on "0/1".
        val opticalKeys = optical.mapKeys { (port, _) -> portKey(port) }
        // Each port the OLT listed is matched back to its designed name when the normalized keys
        // agree, and the OLT's own name is kept otherwise. The list therefore follows what the
        // device actually reports.
        val opticalSweepPorts = optical.keys.map { port ->
            ports.firstOrNull { portKey(it) == portKey(port) } ?: port
        }
        // When no optical listing was obtained, for instance on web access or a failed Telnet
        // login, the designed PON ports are read instead.
        val portsToRead = opticalSweepPorts.ifEmpty { ports }
        val metrics = mutableListOf<OltPonPortMetric>()
        val inventory = mutableListOf<OltInventoryOnu>()
        val failures = mutableListOf<String>()
        for (port in portsToRead) {
            try {
                // Ports are read one after another, each through readPon with its own fallback
                // chain and with no known indexes.
                val onus = readPon(endpoint, creds, port)
                // This is null when the optical listing did not include the port, which leaves
                // operUp unknown.
                val optics = opticalKeys[portKey(port)]
                metrics += OltPonPortMetric(
                    portName = port,
                    operUp = optics,
                    registeredOnus = onus.size,
                    onlineOnus = onus.count { it.online },
                )
                inventory += onus.map {
                    OltInventoryOnu(port, it.index, it.online, it.mac, it.rxDbm, it.distanceMeters, it.serial, it.learnedMacs)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val reason = error.localizedMessage ?: "read failed"
                failures += "$port: $reason"
                // A failed port is kept as an unavailable metric only when the optical listing
                // showed it exists. A designed port the OLT never listed is reported only through
                // the failure text.
                if (opticalKeys.containsKey(portKey(port))) {
                    metrics += OltPonPortMetric(port, opticalKeys[portKey(port)], 0, 0, inventoryAvailable = false)
                }
                // A rejected login or a refused connection will fail on every port, so the loop
                // stops early. Both the error and its cause are checked because readPon wraps
                // transport errors in IllegalStateException. Any other failure moves on to the
                // next port.
                if (error.cause is VsolEponTelnetAdapter.LoginRejected || error.cause is ConnectException || error is VsolEponTelnetAdapter.LoginRejected || error is ConnectException) break
            }
        }
        // With three failures the message reads like "PON 0/1: reason (+2 more)". An empty port
        // list asks for ports to be designed, and that check takes precedence over failures.
        val operatorMessage = when {
            portsToRead.isEmpty() -> "Add PON ports to this OLT in the design."
            failures.isNotEmpty() -> failures.first().let { if (failures.size == 1) it else "$it (+${failures.size - 1} more)" }
            else -> null
        }
        // The OLT counts as reachable if the Telnet login passed or any port produced a metric,
        // even an unavailable one.
        return inventoryReading(endpoint, mappedOnus, metrics, inventory, (reachable || metrics.isNotEmpty()), operatorMessage)
    }

    /**
     * Normalizes a port name so that names differing in prefix or case compare equal.
     */
    private fun portKey(value: String): String {
        // Prefixes are stripped in the order EPON, GPON, PON after trimming and uppercasing, so
        // "gpon 0/3" becomes "0/3".
        val canonical = value.trim().uppercase().removePrefix("EPON").removePrefix("GPON").removePrefix("PON").trim()
        // A bare port number is keyed as slot 0.
        return if (canonical.all(Char::isDigit)) "0/$canonical" else canonical
    }

    private fun inventoryReading(
        endpoint: NetworkAsset,
        mappedOnus: List<Pair<NetworkAsset, String>>,
        metrics: List<OltPonPortMetric>,
        inventory: List<OltInventoryOnu>,
        reachable: Boolean,
        operatorMessage: String?,
    ): OltReading {
        // A single timestamp is shared by the OLT reading and every ONU reading built from it.
        val now = System.currentTimeMillis()
        // Rows are keyed by port and uppercased identifier. If two rows share a key, associateBy
        // keeps the last one.
        val inventoryBySerial = inventory.associateBy { it.port to it.identifier.uppercase() }
        return OltReading(
            assetId = endpoint.id,
            reachable = reachable,
            observedAtMs = now,
            source = ReadingSource.LIVE_LAN,
            ponPorts = metrics,
            onuReadings = mappedOnus.mapNotNull { (child, port) ->
                val id = child.onuSnmpIndex?.uppercase() ?: return@mapNotNull null
                val row = inventoryBySerial[port to id] ?: return@mapNotNull null
                OnuReading(
                    onuAssetId = child.id,
                    serialNumber = child.serialNumber ?: row.identifier,
                    oltAssetId = endpoint.id,
                    ponPort = port,
                    online = row.online,
                    observedAtMs = now,
                    source = ReadingSource.LIVE_LAN,
                    rxOpticalDbm = row.rxDbm?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable(),
                    snmpIndex = child.onuSnmpIndex,
                )
            },
            inventory = inventory,
            errorBanner = operatorMessage,
        )
    }

    /** Validate stored device credentials in real mode or run simulated diagnostics. */
    suspend fun testDeviceConnection(
        asset: NetworkAsset,
        simulatorMode: Boolean,
        scenario: SimulatorScenario,
    ): ConnectionTestResult {
        // In simulator mode no network call is made. The result depends only on the scenario, the
        // stored username and the asset type.
        if (simulatorMode) {
            if (scenario == SimulatorScenario.VPN_LAN_LOSS) {
                return ConnectionTestResult.Unreachable("Simulated VPN/LAN loss: management subnet 10.200.1.0/24 unreachable.")
            }
            val stored = credentialVault.getCredentials(asset.id)
            // equals on a nullable String returns false for null, so a missing credential is never
            // rejected here. A stored username matching the fixed value, ignoring case, is
            // reported as an auth rejection.
            if (stored?.username.equals("baduser", true)) {
                return ConnectionTestResult.AuthRejected("Simulated read-only credential rejection.")
            }
            // Each managed type gets a canned reachable result with a fixed latency. The asset's
            // recorded firmware is preferred over the canned firmware string.
            return when (asset.parsedType) {
                AssetType.MIKROTIK_ROUTER -> ConnectionTestResult.Reachable(14, "Lab Simulator: MikroTik CCR2004 REST/API responding", asset.firmware ?: "RouterOS 7.15.3")
                AssetType.OLT -> ConnectionTestResult.Reachable(22, "Lab Simulator: Huawei MA5800-X7 GPON SNMPv2c verified", asset.firmware ?: "V800R018C10")
                AssetType.MANAGED_SWITCH -> ConnectionTestResult.Reachable(18, "Lab Simulator: Cisco CBS350 IF-MIB SNMPv2c responding", asset.firmware ?: "3.4.0.17")
                else -> ConnectionTestResult.UnsupportedIntegration("Passive field asset does not expose an active management interface.")
            }
        }

        // In live mode, stored credentials may redirect the endpoint used for every transport
        // below.
        val credentials = credentialVault.getCredentials(asset.id)
        val endpoint = credentials?.endpointFor(asset) ?: asset
        val driver = OltDriver.fromId(asset.oltDriverId)
        // A vendor-inventory OLT is tested by actually reading inventory rather than by a bare
        // login.
        if (driver != null && driver.vendorInventory && asset.parsedType == AssetType.OLT) {
            val started = System.currentTimeMillis()
            return try {
                // A connection test proves the session end to end: read one PON's inventory.
                val ports = GuidedPort.forAsset(asset).filter { it.kind == PortKind.PON }.take(1).map { it.name }
                val onus = vendorPorts(endpoint, credentials, driver, ports)
                ConnectionTestResult.Reachable(
                    System.currentTimeMillis() - started,
                    "${driver.label} · ${onus.values.sumOf { it.size }} ONUs in test inventory",
                    asset.firmware,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: VsolEponTelnetAdapter.LoginRejected) {
                ConnectionTestResult.AuthRejected(error.message.orEmpty())
            } catch (error: Exception) {
                ConnectionTestResult.Unreachable(error.localizedMessage ?: "OLT inventory read failed.")
            }
        }
        return when (asset.parsedType) {
            AssetType.MIKROTIK_ROUTER -> mikroTikAdapter.testConnection(endpoint, credentials)
            AssetType.OLT -> {
                // Here return leaves the whole function, so the remaining OLT branches run only
                // for other methods.
                if (endpoint.parsedMethod == ConnectionMethod.OLT_TELNET) {
                    val started = System.currentTimeMillis()
                    return try {
                        VsolEponTelnetAdapter().test(endpoint, credentials)
                        ConnectionTestResult.Reachable(System.currentTimeMillis() - started, "OLT Telnet login succeeded", asset.firmware)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: VsolEponTelnetAdapter.LoginRejected) {
                        ConnectionTestResult.AuthRejected(error.message.orEmpty())
                    } catch (error: Exception) {
                        ConnectionTestResult.Unreachable("Telnet ${endpoint.managementAddress}:${endpoint.managementPort ?: 23}: ${error.localizedMessage}")
                    }
                }
                if (endpoint.parsedMethod == ConnectionMethod.VSOL_EPON_WEB) {
                    val started = System.currentTimeMillis()
                    // The web path cannot be tested without a documented PON port, because the
                    // test reads that port's ONU table.
                    val pon = GuidedPort.forAsset(asset).firstOrNull { it.kind == PortKind.PON }
                        ?: return ConnectionTestResult.UnsupportedIntegration("Document a PON port to test VSOL EPON.")
                    return try {
                        val onus = VsolEponWebAdapter().discover(endpoint, credentials, pon.name)
                        ConnectionTestResult.Reachable(System.currentTimeMillis() - started, "${pon.name}: ${onus.size} ONUs reported over VSOL web", asset.firmware)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        ConnectionTestResult.Unreachable(error.localizedMessage ?: "Could not read the VSOL ONU table.")
                    }
                }
                // Any other OLT method is tested by the generic OLT adapter.
                pilotOltAdapter.testConnection(endpoint, credentials)
            }
            AssetType.MANAGED_SWITCH -> switchAdapter.testConnection(endpoint, credentials)
            else -> ConnectionTestResult.UnsupportedIntegration("${asset.parsedType.displayName} is polled via its serving OLT or does not support direct management polling.")
        }
    }

    /** Run one monitoring sweep across supported assets. */
    suspend fun pollSweep(
        assets: List<NetworkAsset>,
        connections: List<PortConnection>,
        subscribers: List<SubscriberRecord>,
        focusedAssetId: String?,
        simulatorMode: Boolean,
        scenario: SimulatorScenario,
        previousRouters: Map<String, MikroTikReading>,
        previousOlts: Map<String, OltReading>,
        previousSwitches: Map<String, SwitchReading>,
        previousOnus: Map<String, OnuReading>,
        forceIgnoreBackoff: Boolean = false,
    ): TelemetrySweepResult {
        // The simulator path replaces all previous readings, while the live path builds on them.
        return if (simulatorMode) {
            buildSimulatedSweep(assets, subscribers, scenario, previousRouters, previousOlts, previousSwitches, previousOnus)
        } else {
            val now = System.currentTimeMillis()
            // Live sweeps start from the previous live readings only. Simulator leftovers are
            // dropped, so switching modes does not mix sources.
            val routers = previousRouters.filterValues { it.source != ReadingSource.LAB_SIMULATOR }.toMutableMap()
            val olts = previousOlts.filterValues { it.source != ReadingSource.LAB_SIMULATOR }.toMutableMap()
            val switches = previousSwitches.filterValues { it.source != ReadingSource.LAB_SIMULATOR }.toMutableMap()
            // ONU readings are copied whole here and pruned below, including simulator entries.
            val onus = previousOnus.toMutableMap()
            // Only routers, OLTs and managed switches are polled directly, and ONUs are read
            // through their serving OLT.
            val devices = assets.filter { it.parsedType == AssetType.MIKROTIK_ROUTER || it.parsedType == AssetType.OLT || it.parsedType == AssetType.MANAGED_SWITCH }
            val assetById = assets.associateBy { it.id }
            val connectionsByTarget = connections.groupBy { it.toAssetId }
            val mappedOnus = mutableMapOf<String, MutableList<Pair<NetworkAsset, String>>>()
            // Each ONU with an index is walked upstream along incoming connections until it
            // reaches an OLT. For example, for ONU ← splitter ← OLT port "PON 0/1", the walk moves
            // to the splitter and then records the pair (ONU, "PON 0/1") under that OLT.
            assets.filter { it.parsedType == AssetType.ONU && it.onuSnmpIndex != null }.forEach { onu ->
                var current: String? = onu.id
                val visited = mutableSetOf<String>()
                // The visited set stops the walk on a connection loop.
                while (current != null && visited.add(current)) {
                    // The walk stops when a node has no incoming connection, or more than one,
                    // because the upstream path is then not unique.
                    val edge = connectionsByTarget[current].orEmpty().singleOrNull() ?: break
                    val source = assetById[edge.fromAssetId] ?: break
                    if (source.parsedType == AssetType.OLT) {
                        // The ONU is mapped only when the OLT-side port is a documented PON port,
                        // compared ignoring case. The walk ends at the first OLT either way.
                        if (GuidedPort.forAsset(source).any { it.kind == PortKind.PON && it.name.equals(edge.fromPort, true) }) {
                            mappedOnus.getOrPut(source.id) { mutableListOf() }.add(onu to edge.fromPort)
                        }
                        break
                    }
                    current = source.id
                }
            }
            // Remove monitor points when physical topology no longer proves them.
            onus.entries.removeAll { (assetId, reading) ->
                val current = mappedOnus[reading.oltAssetId].orEmpty()
                // A stored ONU reading survives only if the same asset, index and PON port are
                // still mapped under the OLT it names. Simulator readings are always removed.
                current.none { it.first.id == assetId && it.first.onuSnmpIndex == reading.snmpIndex && it.second == reading.ponPort } || reading.source == ReadingSource.LAB_SIMULATOR
            }
            // Atomic counters and a concurrent map are used because the concurrently polled
            // devices update them in parallel.
            val attempted = AtomicInteger()
            val failures = AtomicInteger()
            val reachability = ConcurrentHashMap<String, Boolean>()
            // Each device is polled by pollSweepDevice: skipped devices never count toward
            // attempted or failures, and a failed poll keeps the previous reading.
            coroutineScope {
                pollDevicesConcurrently(this, devices, focusedAssetId, this@DevicePollingEngine, forceIgnoreBackoff, now, attempted, reachability, routers, failures, mappedOnus, olts, switches, onus)
            }
            // For example, 5 attempted with 3 failures is unavailable because 3 ≥ 2 and 3 ≥ 3,
            // while 3 attempted with 1 failure stays active. A lone failing device is unavailable
            // through the first rule. With no attempts the state stays active.
            val quality = when {
                devices.isEmpty() -> MonitoringConnectivityState.ACTIVE_LAN
                attempted.get() > 0 && failures.get() >= attempted.get() -> MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE
                failures.get() >= 2 && failures.get() >= (attempted.get() + 1) / 2 -> MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE
                else -> MonitoringConnectivityState.ACTIVE_LAN
            }
            // The reading maps hold the prior readings for devices that were skipped or failed,
            // alongside the fresh ones.
            TelemetrySweepResult(
                routerReadings = routers,
                oltReadings = olts,
                switchReadings = switches,
                onuReadings = onus,
                connectivityState = quality,
                unreachableCount = failures.get(),
                deviceReachability = reachability.toMap(),
            )
        }
    }

    /** Extends a failing device's skip window, doubling from 5s up to 40s. */
    internal fun recordBackoff(deviceId: String, nowMs: Long) {
        // The shift uses the miss count before this increment, capped at 3: 0 misses gives 5s, 1
        // gives 10s, 2 gives 20s, and 3 or more give 40s. The cap also keeps the shift from
        // growing without bound.
        val misses = failureCounts[deviceId] ?: 0
        failureCounts[deviceId] = misses + 1
        val delayMs = minOf(40_000L, 5_000L * (1L shl misses.coerceAtMost(3)))
        backoffUntilMs[deviceId] = nowMs + delayMs
    }

    private fun buildSimulatedSweep(
        assets: List<NetworkAsset>,
        subscribers: List<SubscriberRecord>,
        scenario: SimulatorScenario,
        previousRouters: Map<String, MikroTikReading>,
        previousOlts: Map<String, OltReading>,
        previousSwitches: Map<String, SwitchReading>,
        previousOnus: Map<String, OnuReading>,
    ): TelemetrySweepResult {
        // This scenario leaves every previous reading untouched and reports the connectivity loss
        // with a fixed unreachable count.
        if (scenario == SimulatorScenario.VPN_LAN_LOSS) {
            return TelemetrySweepResult(
                routerReadings = previousRouters,
                oltReadings = previousOlts,
                switchReadings = previousSwitches,
                onuReadings = previousOnus,
                connectivityState = MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE,
                unreachableCount = 3,
            )
        }
        val now = System.currentTimeMillis()
        // One jitter value is drawn per sweep and shared by every drifted value, so all readings
        // move together within a sweep.
        val jitter = Random.nextDouble(-0.4, 0.4) // Realistic sensor drift/noise

        val routerAssets = assets.filter { it.parsedType == AssetType.MIKROTIK_ROUTER }
        val oltAssets = assets.filter { it.parsedType == AssetType.OLT }
        val switchAssets = assets.filter { it.parsedType == AssetType.MANAGED_SWITCH }
        val onuAssets = assets.filter { it.parsedType == AssetType.ONU }

        // When no asset of that type exists, a fixed fallback id is used so that the readings
        // still name an OLT and a router.
        val oltId = oltAssets.firstOrNull()?.id ?: "asset_olt_north"
        val routerId = routerAssets.firstOrNull()?.id ?: "asset_mtk_core"

        val simulatedOnus = mutableMapOf<String, OnuReading>()
        onuAssets.forEachIndexed { idx, onu ->
            val ponPort = if (idx < 5) "PON 0/1" else "PON 0/2"
            val isBranch1 = idx < 4

            val online: Boolean
            val rx: MetricValue<Double>
            val finalErr: MetricValue<String>

            when (scenario) {
                SimulatorScenario.SINGLE_ONU_POWER_LOSS -> {
                    // Only the third ONU, at index 2, loses power in this scenario.
                    if (idx == 2) {
                        online = false
                        rx = MetricValue.Unavailable("ONU Offline")
                        finalErr = MetricValue.Available("DyingGasp (Power Failure)")
                    } else {
                        online = true
                        val baseRx = -19.1 - (idx * 0.5)
                        // Multiplying by 10 and truncating toward zero keeps one decimal. For
                        // example, index 1 gives -19.6, adding jitter 0.25 gives -19.35, times 10
                        // is -193.5, which truncates to -193 and ends as -19.3.
                        rx = MetricValue.Available(((baseRx + jitter) * 10.0).toInt() / 10.0)
                        finalErr = MetricValue.Unavailable("Online")
                    }
                }
                SimulatorScenario.SHARED_SPLITTER_CUT -> {
                    if (isBranch1) {
                        online = false
                        rx = MetricValue.Unavailable("No Optical Signal")
                        finalErr = MetricValue.Available("LOSi (ONT Loss of Signal)")
                    } else {
                        online = true
                        rx = MetricValue.Available(((jitter + -19.6) * 10.0).toInt() / 10.0)
                        finalErr = MetricValue.Unavailable("Online")
                    }
                }
                // The optical side stays healthy here, and the outage appears only as missing
                // sessions in the PPPoE block below.
                SimulatorScenario.PPPOE_AUTH_OUTAGE -> {
                    online = true
                    val baseRx = -18.9 - (idx * 0.4)
                    rx = MetricValue.Available(((baseRx + jitter) * 10.0).toInt() / 10.0)
                    finalErr = MetricValue.Unavailable("Online")
                }
                SimulatorScenario.HEALTHY_BRANCH -> {
                    online = true
                    // One ONU runs with a weak optical signal
                    val baseRx = if (idx == 4) -26.4 else -18.8 - (idx * 0.6)
                    rx = MetricValue.Available(((baseRx + jitter) * 10.0).toInt() / 10.0)
                    finalErr = MetricValue.Unavailable("Online")
                }
                SimulatorScenario.VPN_LAN_LOSS -> {
                    online = false
                    rx = MetricValue.Unavailable()
                    finalErr = MetricValue.Unavailable()
                }
            }

            // A fallback serial is built from the ONU's position when the asset has none.
            val sn = onu.serialNumber ?: "HWTC000${idx + 1}"
            // Each later ONU's observation time is set 650 ms further back, so the readings do not
            // all share one timestamp.
            simulatedOnus[onu.id] = OnuReading(
                onuAssetId = onu.id,
                serialNumber = sn,
                oltAssetId = oltId,
                ponPort = ponPort,
                online = online,
                observedAtMs = now - (idx * 650L),
                source = ReadingSource.LAB_SIMULATOR,
                rxOpticalDbm = rx,
                txOpticalDbm = if (online) MetricValue.Available(2.1) else MetricValue.Unavailable("ONU Offline"),
                disconnectReason = finalErr
            )
        }

        val pppoeMetrics = mutableListOf<PppoeSessionMetric>()
        // A subscriber gets a session only when their simulated ONU is online and the scenario is
        // not the PPPoE outage. The subscriber at index 1 never gets one. The address and caller
        // id are derived from the index.
        subscribers.forEachIndexed { idx, sub ->
            val onuReading = simulatedOnus[sub.onuAssetId]
            val isOnlineOnu = onuReading?.online ?: false
            if (scenario != SimulatorScenario.PPPOE_AUTH_OUTAGE && isOnlineOnu) {
                if (idx != 1) {
                    pppoeMetrics += PppoeSessionMetric(
                        username = sub.pppoeUsername,
                        ipv4Address = "100.64.12.${10 + idx}",
                        callerId = "48:57:02:A1:0$idx:1F",
                        uptimeLabel = "${idx+2}d ${(idx * 3 + 11) % 24}h",
                        routerAssetId = routerId
                    )
                }
            }
        }

        val routerReadings = mutableMapOf<String, MikroTikReading>()
        // Every router gets the same interface set, with traffic on the uplinks scaled by the
        // shared jitter. CPU load is drawn anew for each router.
        routerAssets.forEach { r ->
            routerReadings[r.id] = MikroTikReading(
                assetId = r.id,
                reachable = true,
                observedAtMs = now,
                source = ReadingSource.LAB_SIMULATOR,
                uptimeLabel = MetricValue.Available("47d 14h 22m"),
                cpuLoadPercent = MetricValue.Available(18 + Random.nextInt(0, 9)),
                memoryUsedPercent = MetricValue.Available(41),
                interfaces = listOf(
                    RouterInterfaceMetric("sfp-sfpplus1-uplink", true, 412.5 + (12.0 * jitter), 184.2 + (8.0 * jitter), "10Gbps"),
                    RouterInterfaceMetric("sfp-sfpplus2-olt", true, 246.8 + (6.0 * jitter), 98.4 + (5.0 * jitter), "10Gbps"),
                    RouterInterfaceMetric("ether1-mgmt", true, 3.2, 1.4, "1Gbps"),
                    RouterInterfaceMetric("ether2-sw-agg", true, 68.1, 21.5, "1Gbps")
                ),
                activePppoeSessions = pppoeMetrics
            )
        }

        val oltReadings = mutableMapOf<String, OltReading>()
        oltAssets.forEach { olt ->
            val branch1Onus = simulatedOnus.values.filter { it.ponPort == "PON 0/1" }
            val branch2Onus = simulatedOnus.values.filter { it.ponPort == "PON 0/2" }

            val branch1LosiCount = branch1Onus.count { !it.online }

            val alerts = mutableListOf<String>()
            // Offline ONUs on PON 0/1 drive the alarm. The splitter cut takes down four ONUs and
            // raises the major alarm, while the single power loss on index 2 raises the minor one.
            if (branch1LosiCount >= 2) {
                alerts += "MAJOR: $branch1LosiCount ONUs LOSi on PON 0/1 (possible feeder/splitter cut)"
            } else if (branch1LosiCount == 1) {
                alerts += "MINOR: 1 ONU DyingGasp on PON 0/1"
            }

            val uplink = MetricValue.Available("10GE 0/0/1 UP")

            oltReadings[olt.id] = OltReading(
                assetId = olt.id,
                reachable = true,
                observedAtMs = now,
                source = ReadingSource.LAB_SIMULATOR,
                uplinkStatus = uplink,
                ponPorts = listOf(
                    OltPonPortMetric("PON 0/1", true, branch1Onus.size, branch1Onus.count { it.online }, MetricValue.Available(4.2)),
                    OltPonPortMetric("PON 0/2", true, branch2Onus.size, branch2Onus.count { it.online }, MetricValue.Unavailable("SFP DDM not exposed on slot 2"))
                ),
                alarms = alerts,
                // Expose every simulated ONU reading
                onuReadings = simulatedOnus.values.toList()
            )
        }

        val switchReadings = mutableMapOf<String, SwitchReading>()
        // Switch readings are entirely static apart from the shared timestamp.
        switchAssets.forEach { sw ->
            switchReadings[sw.id] = SwitchReading(
                assetId = sw.id,
                reachable = true,
                observedAtMs = now,
                source = ReadingSource.LAB_SIMULATOR,
                uptimeLabel = MetricValue.Available("82d 05h"),
                ports = listOf(
                    SwitchPortMetric("Te1/0/1 (Core)", true, "10Gbps", MetricValue.Available(380.2), MetricValue.Available(142.6), MetricValue.Available(0L)),
                    SwitchPortMetric("Gi1/0/1 (OLT-Mgmt)", true, "1Gbps", MetricValue.Available(4.8), MetricValue.Available(2.1), MetricValue.Available(0L)),
                    SwitchPortMetric("Gi1/0/2 (POP-Cam)", true, "100Mbps", MetricValue.Available(8.4), MetricValue.Available(0.4), MetricValue.Available(3L)),
                    SwitchPortMetric("Gi1/0/3 (Spare)", false, "Down", MetricValue.Unavailable("Port Down"), MetricValue.Unavailable("Port Down"), MetricValue.Available(0L))
                )
            )
        }

        // A simulated sweep always reports no unreachable devices.
        return TelemetrySweepResult(
            routerReadings = routerReadings,
            oltReadings = oltReadings,
            switchReadings = switchReadings,
            onuReadings = simulatedOnus,
            connectivityState = MonitoringConnectivityState.SIMULATOR_ACTIVE,
            unreachableCount = 0
        )
    }

}
