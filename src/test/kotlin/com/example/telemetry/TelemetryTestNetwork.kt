package com.example.telemetry

import com.example.devices.RouterOsApiStandIn
import com.example.devices.SnmpAgentStandIn
import com.example.devices.SnmpAgentStandIn.Value
import com.example.devices.TelnetCliStandIn
import com.example.devices.TelnetCliStandIn.Reply
import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.SimulatorScenario
import com.example.security.DeviceCredentialVault
import com.example.security.DeviceCredentials
import com.example.standin.AndroidKeyStoreStandIn
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The network a run builds: device stand-ins on loopback ports and the assets that point at them. */
internal object TelemetryTestNetwork {
    /**
     * `!!` fails at object initialisation if the loopback address has no text form.
     */
    val loopback: String = InetAddress.getLoopbackAddress().hostAddress!!

    const val HUAWEI_PON = "PON 0/1/0"
    /**
     * Used as the table index in huaweiAgent. The interface rows end in this value, and each ONU
     * row appends .1 or .2 after it.
     */
    const val HUAWEI_PON_IF = "4194304000"
    /**
     * Rows are column.ifIndex.ontId, for example "$RUN_STATUS.$HUAWEI_PON_IF.2" for ONT 2.
     * huaweiAgent's default ont2Status of 1 gives both ONTs the same status as ONT 1.
     */
    const val RUN_STATUS = "1.3.6.1.4.1.2011.6.128.1.1.2.46.1.15"
    /**
     * ONT 1 always has cause 0. ONT 2 gets whatever ont2Cause the test passes.
     */
    const val DOWN_CAUSE = "1.3.6.1.4.1.2011.6.128.1.1.2.46.1.24"
    /**
     * Values are whole numbers read with the agent's doc as hundredths, so -2150 is -21.50 dBm.
     * When ont2Status is not 1, ONT 2's entry is Int.MAX_VALUE instead of a reading.
     */
    const val RX_DBM = "1.3.6.1.4.1.2011.6.128.1.1.2.51.1.4"

    /** The engine as the app creates it, over a vault on the AndroidKeyStore stand-in. */
    fun engine(vararg credentials: DeviceCredentials): DevicePollingEngine {
        AndroidKeyStoreStandIn.install()
        val vault = DeviceCredentialVault(RuntimeEnvironment.getApplication())
        // Each given credential is saved, and with no arguments the vault stays empty.
        credentials.forEach(vault::saveCredentials)
        return DevicePollingEngine(vault)
    }

    /** One live sweep as the view model runs it from "poll now" (backoff ignored). */
    fun DevicePollingEngine.liveSweep(
        assets: List<NetworkAsset>,
        connections: List<PortConnection>,
        previous: TelemetrySweepResult? = null,
    ) = runBlocking {
        // Runs with simulatorMode off and no subscribers. forceIgnoreBackoff = true polls devices
        // even if earlier failures set a backoff.
        pollSweep(
            assets, connections, emptyList(), focusedAssetId = null, simulatorMode = false, scenario = SimulatorScenario.HEALTHY_BRANCH,
            previousRouters = previous?.routerReadings.orEmpty(), previousOlts = previous?.oltReadings.orEmpty(),
            previousSwitches = previous?.switchReadings.orEmpty(), previousOnus = previous?.onuReadings.orEmpty(),
            forceIgnoreBackoff = true,
        )
    }

    /** A loopback port nothing listens on. */
    fun closedTcpPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * Binding port 0 lets the system pick a free port. `use` closes the socket before the number
     * is returned, so nothing listens on it afterwards.
     */
    fun closedUdpPort(): Int = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }

    /**
     * managementAddress is always loopback, and the port is widened to Long. pons "PON 0/1/0"
     * becomes portProfile "PON 0/1/0|PON". A null driver or null pons leaves that field null.
     */
    fun device(
        id: String,
        type: AssetType,
        method: ConnectionMethod,
        port: Int,
        driver: OltDriver? = null,
        pons: String? = null,
    ) = NetworkAsset(
        id = id,
        name = id,
        assetType = type.name,
        managementAddress = loopback,
        managementPort = port.toLong(),
        connectionMethod = method.name,
        oltDriverId = driver?.name,
        portProfile = pons?.let { "$it|PON" },
    )

    /**
     * The serial is derived from the id, so onu("onu1", ...) gets "SN-onu1".
     */
    fun onu(id: String, index: String) = NetworkAsset(id = id, name = id, assetType = AssetType.ONU.name, onuSnmpIndex = index, serialNumber = "SN-$id")
    fun splitter(id: String) = NetworkAsset(id = id, name = id, assetType = AssetType.SPLITTER.name)
    /**
     * The id joins both asset ids, for example "olt-spl". toPort defaults to "IN".
     */
    fun link(from: NetworkAsset, fromPort: String, to: NetworkAsset, toPort: String = "IN") =
        PortConnection(id = "${from.id}-${to.id}", fromAssetId = from.id, fromPort = fromPort, toAssetId = to.id, toPort = toPort)

    fun mikroTikApi() = RouterOsApiStandIn(
        "monitor", "router-secret",
        mapOf(
            "/system/resource/print" to listOf(mapOf("uptime" to "3d4h", "cpu-load" to "7", "total-memory" to "1000", "free-memory" to "250", "board-name" to "CCR2004", "version" to "7.15.3")),
            "/interface/print" to listOf(mapOf("name" to "sfp-sfpplus1", "running" to "true", "type" to "ether", "rx-byte" to "1000", "tx-byte" to "2000")),
            "/ppp/active/print" to listOf(mapOf("name" to "sub-1", "service" to "pppoe", "address" to "100.64.0.2", "caller-id" to "AA:BB:CC:00:00:01", "uptime" to "1h2m")),
            "/ppp/secret/print" to listOf(mapOf("name" to "sub-1", "service" to "pppoe", "profile" to "50M")),
        ),
    )

    /** A Huawei MA5800 with two ONUs on GPON 0/1/0: ONT 1 online at -21.50 dBm, ONT 2 as [ont2]. */
    fun huaweiAgent(ont2Status: Long = 1, ont2Cause: Long = 0) = SnmpAgentStandIn(
        "olt-read",
        mapOf(
            "1.3.6.1.2.1.1.1.0" to Value.OctetString("Huawei Integrated Access Software MA5800-X7 V800R018C10"),
            "1.3.6.1.2.1.2.2.1.8.$HUAWEI_PON_IF" to Value.Integer(1),
            "1.3.6.1.2.1.31.1.1.1.1.$HUAWEI_PON_IF" to Value.OctetString("GPON 0/1/0"),
            "1.3.6.1.2.1.31.1.1.1.1.4194304256" to Value.OctetString("GPON 0/1/1"),
            "$RUN_STATUS.$HUAWEI_PON_IF.1" to Value.Integer(1),
            "$RUN_STATUS.$HUAWEI_PON_IF.2" to Value.Integer(ont2Status),
            "$DOWN_CAUSE.$HUAWEI_PON_IF.1" to Value.Integer(0),
            "$DOWN_CAUSE.$HUAWEI_PON_IF.2" to Value.Integer(ont2Cause),
            "$RX_DBM.$HUAWEI_PON_IF.1" to Value.Integer(-2150),
            "$RX_DBM.$HUAWEI_PON_IF.2" to Value.Integer(if (ont2Status == 1L) -1980 else Int.MAX_VALUE.toLong()),
        ),
    )

    /** An IF-MIB switch with two ports, one up. */
    fun switchAgent() = SnmpAgentStandIn(
        "switch-read",
        mapOf(
            "1.3.6.1.2.1.1.3.0" to Value.TimeTicks(9_000_000),
            "1.3.6.1.2.1.2.2.1.2.1" to Value.OctetString("Gi1/0/1"),
            "1.3.6.1.2.1.2.2.1.2.2" to Value.OctetString("Gi1/0/2"),
            "1.3.6.1.2.1.2.2.1.5.1" to Value.Gauge32(1_000_000_000),
            "1.3.6.1.2.1.2.2.1.5.2" to Value.Gauge32(100_000_000),
            "1.3.6.1.2.1.2.2.1.8.1" to Value.Integer(1),
            "1.3.6.1.2.1.2.2.1.8.2" to Value.Integer(2),
            "1.3.6.1.2.1.2.2.1.10.1" to Value.Counter32(125_000_000),
            "1.3.6.1.2.1.2.2.1.10.2" to Value.Counter32(0),
            "1.3.6.1.2.1.2.2.1.14.1" to Value.Counter32(3),
            "1.3.6.1.2.1.2.2.1.14.2" to Value.Counter32(0),
            "1.3.6.1.2.1.2.2.1.16.1" to Value.Counter32(250_000_000),
            "1.3.6.1.2.1.2.2.1.16.2" to Value.Counter32(0),
        ),
    )

    /** A VSOL EPON OLT CLI with one ONU online on EPON0/1. */
    fun vsolCli() = TelnetCliStandIn(
        "admin", "olt-secret", "OLT>",
        mapOf(
            "enable" to Reply("", "OLT#"),
            "terminal length 0" to Reply(""),
            "configure terminal" to Reply("", "OLT(config)#"),
            "show interface brief" to Reply("Port      Status\nEPON0/1   up"),
            "interface epon 0/1" to Reply("", "OLT(config-pon-0/1)#"),
            "show onu auth-info" to Reply("ONU-ID     LLID  Status   MAC\nEPON0/1:1  1     online   a0:b1:c2:d3:e4:01\nEPON0/1:2  2     offline  a0:b1:c2:d3:e4:02"),
            "show onu opm-diag" to Reply("EPON0/1:1  3.3  45.0  12.1  2.5  -23.4"),
            "show onu status" to Reply("EPON0/1:1  online  a0:b1:c2:d3:e4:01  1840"),
            "show pon mac-address-table" to Reply("1  100  90:e2:ba:00:00:07  EPON0/1  1  0"),
        ),
    )
}
