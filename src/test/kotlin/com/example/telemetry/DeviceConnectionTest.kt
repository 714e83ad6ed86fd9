/*
 * Checks DevicePollingEngine.testDeviceConnection for each device kind against local servers on
 * the loopback address. It covers the RouterOS API, HTTPS REST with a pinned certificate, SNMPv2c
 * for OLT and switch, a Telnet CLI, and vendor OLT drivers. Each test builds an engine from
 * TelemetryTestNetwork.engine with one DeviceCredentials per asset id. It then reuses one asset
 * through copy, changing its id and sometimes its port. The same device thus yields a reachable,
 * rejected or unreachable result depending on which credentials the id selects. Results are
 * checked by subclass and by text in their string form.
 */
package com.example.telemetry

import com.example.devices.TelnetCliStandIn
import com.example.devices.TelnetCliStandIn.Reply
import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.ConnectionTestResult
import com.example.model.NetworkAsset
import com.example.model.SimulatorScenario
import com.example.security.DeviceCredentials
import com.example.telemetry.TelemetryTestNetwork.closedTcpPort
import com.example.telemetry.TelemetryTestNetwork.closedUdpPort
import com.example.telemetry.TelemetryTestNetwork.device
import com.example.telemetry.TelemetryTestNetwork.engine
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: test a device connection (Monitor device card) for each device kind. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectionTest {
    /**
     * Runs the suspend call to completion on the test thread, with simulator mode off.
     */
    private fun test(engine: DevicePollingEngine, asset: NetworkAsset) =
        runBlocking { engine.testDeviceConnection(asset, simulatorMode = false, scenario = SimulatorScenario.HEALTHY_BRANCH) }

    /**
     * Checks type and text together, using the result's string as the failure message, and returns
     * the cast result so callers can read subclass fields such as firmwareDetected.
     */
    private inline fun <reified T : ConnectionTestResult> assertResult(result: ConnectionTestResult, text: String): T {
        assertTrue("$result", result is T)
        assertTrue("$result", result.toString().contains(text))
        return result as T
    }

    @Test
    fun mikroTikOverRouterOsApi(): Unit = TelemetryTestNetwork.mikroTikApi().use { router ->
        val good = device("rtr", AssetType.MIKROTIK_ROUTER, ConnectionMethod.ROUTEROS_API, router.port)
        val engine = engine(
            DeviceCredentials("rtr", "monitor", "router-secret"),
            DeviceCredentials("rtr-bad", "monitor", "wrong"),
            DeviceCredentials("rtr-off", "monitor", "router-secret"),
        )
        // The board name appears in the result text and the version in firmwareDetected.
        val reachable = assertResult<ConnectionTestResult.Reachable>(test(engine, good), "CCR2004")
        assertEquals("7.15.3", reachable.firmwareDetected)
        // rtr-bad reaches the same port with the wrong password, so the router answers and the
        // failure is a rejection, not unreachability.
        assertResult<ConnectionTestResult.AuthRejected>(test(engine, good.copy(id = "rtr-bad")), "rejected")
        // rtr-off has the right password but a port with nothing listening, so it fails before any
        // login.
        assertResult<ConnectionTestResult.Unreachable>(test(engine, good.copy(id = "rtr-off", managementPort = closedTcpPort().toLong())), "Cannot reach")
    }

    @Test
    fun mikroTikOverRestWithPinnedCertificate() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(TelemetryTestNetwork.loopback).build()
        // The pin is the lowercase hex SHA-256 of the certificate's DER encoding, the form
        // tlsCertificateSha256 is given in.
        val pin = MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded).joinToString("") { "%02x".format(it) }
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            server.dispatcher = object : Dispatcher() {
                // Returns the device JSON only for Basic auth with the right pair; every other
                // request gets 401.
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.headers["Authorization"] == okhttp3.Credentials.basic("monitor", "router-secret")) {
                        MockResponse.Builder().body("""{"board-name":"RB5009","version":"7.16"}""").build()
                    } else MockResponse.Builder().code(401).build()
            }
            // Port 0 lets the system choose a free port, read back through server.port.
            server.start(InetAddress.getLoopbackAddress(), 0)
            val asset = device("rest", AssetType.MIKROTIK_ROUTER, ConnectionMethod.HTTPS_REST, server.port)
            val engine = engine(
                DeviceCredentials("rest", "monitor", "router-secret", tlsCertificateSha256 = pin),
                DeviceCredentials("rest-bad", "monitor", "wrong", tlsCertificateSha256 = pin),
                DeviceCredentials("rest-unpinned", "monitor", "router-secret"),
            )
            assertResult<ConnectionTestResult.Reachable>(test(engine, asset), "RB5009")
            // The wrong password still passes TLS because its credentials carry the same pin, so
            // the 401 surfaces as an auth rejection.
            assertResult<ConnectionTestResult.AuthRejected>(test(engine, asset.copy(id = "rest-bad")), "HTTP 401")
            // Without the pin, the router's own certificate is not trusted.
            assertResult<ConnectionTestResult.TlsFailed>(test(engine, asset.copy(id = "rest-unpinned")), "secure connection")
        }
    }

    @Test
    fun huaweiOltOverSnmp(): Unit = TelemetryTestNetwork.huaweiAgent().use { agent ->
        val olt = device("olt", AssetType.OLT, ConnectionMethod.SNMP_V2C, agent.port)
        val engine = engine(
            DeviceCredentials("olt", snmpCommunity = "olt-read"),
            DeviceCredentials("olt-off", snmpCommunity = "olt-read"),
        )
        val reachable = assertResult<ConnectionTestResult.Reachable>(test(engine, olt), "Huawei OLT responds")
        assertTrue(reachable.firmwareDetected!!.contains("MA5800"))
        // No credentials are registered for this id, so there is no community to send, and the
        // result is an auth rejection naming the community.
        assertResult<ConnectionTestResult.AuthRejected>(test(engine, olt.copy(id = "olt-no-community")), "community")
        // A UDP port with no listener sends no reply at all, which the engine reports as
        // Unreachable.
        assertResult<ConnectionTestResult.Unreachable>(test(engine, olt.copy(id = "olt-off", managementPort = closedUdpPort().toLong())), "No SNMPv2c response")
    }

    @Test
    fun managedSwitchOverSnmp(): Unit = TelemetryTestNetwork.switchAgent().use { agent ->
        val switch = device("sw", AssetType.MANAGED_SWITCH, ConnectionMethod.SNMP_V2C, agent.port)
        val engine = engine(
            DeviceCredentials("sw", snmpCommunity = "switch-read"),
            DeviceCredentials("sw-off", snmpCommunity = "switch-read"),
        )
        // For the switch, the reachable text names IF-MIB.
        assertResult<ConnectionTestResult.Reachable>(test(engine, switch), "IF-MIB")
        assertResult<ConnectionTestResult.AuthRejected>(test(engine, switch.copy(id = "sw-no-community")), "community")
        assertResult<ConnectionTestResult.Unreachable>(test(engine, switch.copy(id = "sw-off", managementPort = closedUdpPort().toLong())), "No SNMPv2c response")
    }

    @Test
    fun vsolOltOverTelnet(): Unit = TelemetryTestNetwork.vsolCli().use { cli ->
        val olt = device("vsol", AssetType.OLT, ConnectionMethod.OLT_TELNET, cli.port, OltDriver.VSOL_EPON)
        val engine = engine(
            DeviceCredentials("vsol", "admin", "olt-secret"),
            DeviceCredentials("vsol-bad", "admin", "wrong"),
            DeviceCredentials("vsol-off", "admin", "olt-secret"),
        )
        assertResult<ConnectionTestResult.Reachable>(test(engine, olt), "Telnet login succeeded")
        // A wrong password still reaches the CLI, which refuses the login; that and a dead port
        // give different result types.
        assertResult<ConnectionTestResult.AuthRejected>(test(engine, olt.copy(id = "vsol-bad")), "rejected the login")
        assertResult<ConnectionTestResult.Unreachable>(test(engine, olt.copy(id = "vsol-off", managementPort = closedTcpPort().toLong())), "Telnet")
    }

    /** Vendor OLTs read one PON through readVendorPorts: the CLI driver over Telnet, the web driver over HTTP. */
    @Test
    fun vendorOltsReadOnePonThroughTheirDriver() {
        // The CDATA CLI answers four commands with fixed replies; the first lists two ONUs, one
        // online and one offline.
        TelnetCliStandIn(
            "admin", "cdata-secret", "OLT#",
            mapOf(
                "show olt 1 all-onu-info" to Reply("PON ONU MAC               Status\n1   1   aa:bb:cc:00:00:01 online\n1   2   aa:bb:cc:00:00:02 offline"),
                "show olt-all online-onu" to Reply("1   1   aa:bb:cc:00:00:01 up 10M 1500"),
                "show olt-all optical-online-onu" to Reply("1   1   aa:bb:cc:00:00:01 up 3.3 -22.5"),
                "show olt 1 mac-address-table" to Reply("1   11:22:33:44:55:66   1   0"),
            ),
        ).use { cli ->
            val olt = device("cdata", AssetType.OLT, ConnectionMethod.OLT_TELNET, cli.port, OltDriver.CDATA_EPON, pons = "PON1")
            val engine = engine(DeviceCredentials("cdata", "admin", "cdata-secret"))
            // The count of 2 matches the two rows of the all-onu-info reply, online and offline
            // alike.
            assertResult<ConnectionTestResult.Reachable>(test(engine, olt), "CDATA EPON · 2 ONUs in test inventory")
        }
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Login returns a token header; the other three paths wrap their data in one
                // envelope with code 1, and any other path gets 404.
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val body = when (request.url.encodedPath) {
                        "/userlogin" -> return MockResponse.Builder().addHeader("x-token", "t1").body("""{"code":1}""").build()
                        "/board" -> """[{"port_id":1}]"""
                        "/onu_allow_list" -> """[{"onu_id":1,"status":"online","macaddr":"AA:BB:CC:00:00:09"}]"""
                        "/ponmgmt" -> """[{"onu_id":1,"receive_power":"-20.1 dBm"}]"""
                        else -> return MockResponse.Builder().code(404).build()
                    }
                    return MockResponse.Builder().body("""{"code":1,"data":$body}""").build()
                }
            }
            server.start(InetAddress.getLoopbackAddress(), 0)
            val olt = device("e04", AssetType.OLT, ConnectionMethod.OLT_WEB, server.port, OltDriver.INTEGRATION_E04, pons = "PON1")
            val engine = engine(DeviceCredentials("e04", "admin", "web-secret"))
            // One ONU, matching the single row of the allow list.
            assertResult<ConnectionTestResult.Reachable>(test(engine, olt), "Integration E04 web · 1 ONUs in test inventory")
        }
    }
}
