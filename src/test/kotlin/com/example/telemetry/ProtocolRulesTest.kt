package com.example.telemetry

import com.example.devices.SnmpAgentStandIn
import com.example.devices.SnmpAgentStandIn.Value
import com.example.devices.TelnetCliStandIn
import com.example.domain.DiscoveredPonOnu
import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.security.DeviceCredentials
import com.example.telemetry.TelemetryTestNetwork.closedTcpPort
import com.example.telemetry.TelemetryTestNetwork.device
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The protocol rules the device jobs rest on: SNMP encoding, Telnet login and prompts, vendor inventory rows. */
@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    @Test
    fun snmpValuesDecodeByTypeAndWalksStopAtTheColumnEnd(): Unit = SnmpAgentStandIn(
        "public",
        mapOf(
            "1.3.6.1.2.1.1.1.0" to Value.OctetString("OLT"),
            "1.3.6.1.2.1.1.3.0" to Value.TimeTicks(4_000_000_000),
            "1.3.6.1.2.1.2.2.1.5.1" to Value.Gauge32(4_000_000_000),
            "1.3.6.1.2.1.2.2.1.5.2" to Value.Gauge32(10_000_000),
            "1.3.6.1.2.1.2.2.1.8.1" to Value.Integer(-2150),
            "1.3.6.1.2.1.2.2.1.10.1" to Value.Counter32(200),
        ),
    ).use { agent ->
        val host = TelemetryTestNetwork.loopback
        // The last OID has no entry in the agent's map, so the request as a whole still succeeds
        // and only that varbind comes back as NoSuchObject.
        val oids = listOf("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.3.0", "1.3.6.1.2.1.2.2.1.5.1", "1.3.6.1.2.1.2.2.1.8.1", "1.3.6.1.2.1.2.2.1.10.1", "1.3.6.1.2.1.1.5.0")
        // The cast makes the test fail with a ClassCastException if get returns any response other
        // than Success.
        val response = runBlocking { SnmpV2cClient.get(host, agent.port, "public", oids) } as SnmpResponse.Success
        // Gauge32 and Counter32 both decode to CounterVal. TimeTicks and Gauge32 of 4,000,000,000
        // are above Int.MAX_VALUE and still come back positive, so these types are read as
        // unsigned 32-bit. Integer -2150 keeps its sign.
        assertEquals(
            listOf(
                SnmpValue.OctetStringVal("OLT"), SnmpValue.TimeTicksVal(4_000_000_000), SnmpValue.CounterVal(4_000_000_000),
                SnmpValue.IntegerVal(-2150), SnmpValue.CounterVal(200), SnmpValue.NoSuchObject,
            ),
            response.varBinds.map { it.value },
        )
        // A walk keeps to its column and to its row limit.
        val column = runBlocking { SnmpV2cClient.walkSubtree(host, agent.port, "public", "1.3.6.1.2.1.2.2.1.5") }
        // The agent also holds rows under .8 and .10 after the .5 column, so getting just .5.1 and
        // .5.2 shows the walk stops at the first OID outside the base prefix.
        assertEquals(listOf("1.3.6.1.2.1.2.2.1.5.1", "1.3.6.1.2.1.2.2.1.5.2"), column.map { it.oid })
        // A base written with a leading dot walks the same column.
        assertEquals(column, runBlocking { SnmpV2cClient.walkSubtree(host, agent.port, "public", ".1.3.6.1.2.1.2.2.1.5") })
        // maxEntries = 1 cuts the two-row column to one entry.
        assertEquals(1, runBlocking { SnmpV2cClient.walkSubtree(host, agent.port, "public", "1.3.6.1.2.1.2.2.1.5", maxEntries = 1) }.size)
        // A reply to another request id is not taken as this one.
        val reply = DatagramSocket().use { socket ->
            val request = SnmpV2cClient.encodeSnmpV2cPacket("public", 7, listOf("1.3.6.1.2.1.1.1.0"), 0xA0)
            // The request is encoded and sent by hand with request id 7, so the agent's reply
            // carries id 7.
            socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), agent.port))
            val inbound = DatagramPacket(ByteArray(4096), 4096)
            // A 3,000 ms timeout makes a lost reply fail the test instead of blocking receive
            // forever.
            socket.soTimeout = 3_000
            socket.receive(inbound)
            inbound
        }
        // The reply carries id 7 but is decoded with 8 as the expected id. The result is an Error
        // with errorStatus -6 rather than a Success.
        assertEquals(-6, (SnmpV2cClient.decodeSnmpResponse(reply.data, reply.length, 1, 8) as SnmpResponse.Error).errorStatus)
    }

    @Test
    fun telnetLoginNeedsALoginPromptAndCredentials() {
        val credentials = DeviceCredentials("olt", "admin", "secret")
        TelnetCliStandIn("admin", "secret", "olt-1(config)#", loginPrompt = "login:", banner = "VSOL OLT").use { cli ->
            runBlocking { VsolEponTelnetAdapter().test(device("olt", AssetType.OLT, ConnectionMethod.OLT_TELNET, cli.port), credentials) }
        }
        // Here the first prompt is "Welcome", which test() does not take as a login prompt, so it
        // throws an IllegalStateException.
        TelnetCliStandIn("admin", "secret", "OLT>", loginPrompt = "Welcome").use { cli ->
            val error = assertThrows(IllegalStateException::class.java) {
                runBlocking { VsolEponTelnetAdapter().test(device("olt", AssetType.OLT, ConnectionMethod.OLT_TELNET, cli.port), credentials) }
            }
            // `!!` turns a null message into a NullPointerException, so the test also fails when
            // the error has no text.
            assertTrue(error.message!!.contains("login prompt"))
        }
        // Without a username the login is refused before any connection is made.
        assertThrows(VsolEponTelnetAdapter.LoginRejected::class.java) {
            // The username " " is blank, so it counts as missing. A connection to closedTcpPort
            // would fail with some other error, so getting LoginRejected shows the check runs
            // first.
            runBlocking { VsolEponTelnetAdapter().test(device("olt", AssetType.OLT, ConnectionMethod.OLT_TELNET, closedTcpPort()), credentials.copy(username = " ")) }
        }
    }

    @Test
    fun vendorInventoryRowsParsePerDriver() {
        // Any command not in `replies` is answered with "% Unknown command", so a step without an
        // entry sees the reply a device gives to an unknown command.
        fun inventory(driver: OltDriver, port: String, replies: Map<String, String>) =
            VendorPonInventory(driver, port) { command -> replies[command] ?: "% Unknown command" }.inventory()

        // "PON 3" becomes the 3 in both display commands. The "interface gpon 0/0" step only needs
        // an empty reply.
        val huawei = inventory(
            OltDriver.HUAWEI_CLI, "PON 3",
            mapOf(
                "interface gpon 0/0" to "",
                "display ont info 3 all" to "  F/S/P   ONT-ID  SN                Control  Run state\n  0/0/3   1       48575443A1B2C3D4  active   online\n  0/0/3   2       48575443A1B2C3D5  active   offline",
                "display ont optical-info 3 all" to "  ONT-ID  Rx power(dBm)  Tx power(dBm)\n  1       -21.35         2.10",
            ),
        )
        // The index joins "GPON", the F/S/P column, ":" and the ONT-ID, so 0/0/3 with ONT 1 gives
        // GPON0/0/3:1. ONT 1 takes -21.35 from the optical table by matching ONT-ID. ONT 2 has no
        // optical row and keeps the default rxDbm.
        assertEquals(
            listOf(
                DiscoveredPonOnu("GPON0/0/3:1", true, rxDbm = -21.35, serial = "48575443A1B2C3D4"),
                DiscoveredPonOnu("GPON0/0/3:2", false, serial = "48575443A1B2C3D5"),
            ),
            huawei,
        )
        // "gpon-onu_1/1/2:1" becomes "GPON1/1/2:1". Phase "working" maps to online and "LOS" to
        // offline, even though both rows are admin-enabled.
        val zte = inventory(OltDriver.ZTE_CLI, "PON 2", mapOf("show gpon onu state" to "OnuIndex        Admin State  OMCC State  Phase State\ngpon-onu_1/1/2:1  enable  enable  working\ngpon-onu_1/1/2:2  enable  disable  LOS"))
        assertEquals(listOf("GPON1/1/2:1" to true, "GPON1/1/2:2" to false), zte.map { it.index to it.online })
        // A header-only table is an empty PON; an unrecognised reply is an error.
        assertEquals(emptyList<DiscoveredPonOnu>(), inventory(OltDriver.HUAWEI_CLI, "PON 3", mapOf("display ont info 3 all" to "  F/S/P   ONT-ID  SN  Control  Run state")))
        // With no replies, every ZTE command gets "% Unknown command", and the parser raises
        // IllegalStateException instead of returning an empty list.
        assertThrows(IllegalStateException::class.java) { inventory(OltDriver.ZTE_CLI, "PON 2", emptyMap()) }

        // The onu attribute is one comma-separated record. Its first field 0/1:1 becomes
        // EPON0/1:1, the third field is the MAC, "Up" gives online = true and the last field gives
        // rxDbm -19.8.
        val corelink = VendorWebInventory.parseCorelink(
            """<xml><onu onu="0/1:1,x,AA:BB:CC:DD:EE:01,Up,a,b,c,d,e,f,120,g,h,i,j,-19.8"/></xml>""", 1,
        )
        assertEquals(listOf(DiscoveredPonOnu("EPON0/1:1", true, mac = "AA:BB:CC:DD:EE:01", rxDbm = -19.8)), corelink)
    }
}
