/*
 * Tests a managed switch's reachability and polls it for per-port metrics, using VendorSwitchPorts
 * when that supports the asset and otherwise SNMPv2c GETs and subtree walks of IF-MIB columns.
 * Both public methods check vendor support first. On the fallback path they need a management
 * address, the SNMP_V2C method and a community string before any network call. poll builds one
 * SwitchPortMetric per walked ifDescr row. Traffic rates come from octet counters kept in
 * previousOctets across calls, so a rate appears only from the second poll by the same adapter
 * instance.
 */
package com.example.telemetry

import com.example.model.ConnectionMethod
import com.example.model.ConnectionTestResult
import com.example.model.MetricValue
import com.example.model.NetworkAsset
import com.example.model.ReadingSource
import com.example.model.SwitchPortMetric
import com.example.model.SwitchReading
import com.example.security.DeviceCredentials
import java.util.concurrent.CancellationException

// ──────────────────────────────────────────────────────────────────────────────
// Managed Switch Adapter
//
// Dispatches to VendorSwitchPorts when it supports the asset, otherwise uses a
// minimal SNMPv2c IF-MIB fallback.
//
// IF-MIB fallback OIDs:
//   sysUpTime        1.3.6.1.2.1.1.3.0
//   ifDescr          1.3.6.1.2.1.2.2.1.2
//   ifSpeed          1.3.6.1.2.1.2.2.1.5
//   ifOperStatus     1.3.6.1.2.1.2.2.1.8
//   ifInOctets       1.3.6.1.2.1.2.2.1.10
//   ifOutOctets      1.3.6.1.2.1.2.2.1.16
//   ifInErrors       1.3.6.1.2.1.2.2.1.14
// ──────────────────────────────────────────────────────────────────────────────
class ManagedSwitchAdapter {
  private val vendorPorts = VendorSwitchPorts()
  // Octet counters and their poll times from the previous poll, per switch port and direction.
  private val previousOctets = mutableMapOf<String, Pair<Long, Long>>()

  /**
   * Megabits per second since the previous poll: 125,000,000 more octets over 10,000 ms gives
   * 125,000,000 × 8 / 10,000 / 1,000 = 100.0. The first poll, or a counter that went back (a wrap
   * or a restart), gives Unavailable.
   */
  private fun rateMbps(key: String, octets: Long?, nowMs: Long): MetricValue<Double> = synchronized(previousOctets) {
    // A null reading removes the stored pair, so the next non-null reading counts as a first poll
    // again. Otherwise put stores the new pair and returns the old one in the same step.
    val previous = if (octets == null) previousOctets.remove(key) else previousOctets.put(key, octets to nowMs)
    // The nowMs <= previous.second check also keeps the divisor above zero when two polls share a
    // timestamp.
    if (octets == null || previous == null || octets < previous.first || nowMs <= previous.second) MetricValue.Unavailable()
    else MetricValue.Available((octets - previous.first) * 8.0 / (nowMs - previous.second) / 1_000.0)
  }

  /**
   * On the vendor path the measured latency covers a full poll of every port, not a single round
   * trip.
   */
  suspend fun testConnection(asset: NetworkAsset, creds: DeviceCredentials?): ConnectionTestResult {
    if (vendorPorts.supports(asset)) {
      val start = System.currentTimeMillis()
      val reading = poll(asset, creds)
      return if (reading.reachable) {
        ConnectionTestResult.Reachable(
          latencyMs      = System.currentTimeMillis() - start,
          summary        = "${reading.ports.size} switch ports reported",
          firmwareDetected = asset.firmware,
        )
      } else {
        // If the reading has no errorBanner, this generic message is used instead.
        ConnectionTestResult.Unreachable(reading.errorBanner ?: "Switch inventory unavailable.")
      }
    }

    // The fallback checks run in order (address, method, community), and the first one that fails
    // decides the result.
    val host = asset.managementAddress?.trim().orEmpty()
    if (host.isBlank()) return ConnectionTestResult.Unreachable("Switch management IP is not configured.")
    if (asset.parsedMethod != ConnectionMethod.SNMP_V2C) {
      return ConnectionTestResult.UnsupportedIntegration(
        "Managed switch adapter uses SNMP_V2C IF-MIB. Selected: ${asset.parsedMethod.displayName}."
      )
    }
    // A missing community is reported as AuthRejected rather than Unreachable, so callers see it
    // as a credentials problem.
    val community = creds?.snmpCommunity?.trim().orEmpty()
    if (community.isBlank()) {
      return ConnectionTestResult.AuthRejected("SNMPv2c community string is not saved in the local vault.")
    }
    // When no port is configured, 161, the standard SNMP port, is used.
    val port = (asset.managementPort ?: 161L).toInt()
    // Only sysUpTime is requested, with a 3 s timeout. Any Error response is reported as
    // AuthRejected, whatever its cause.
    return when (val res = SnmpV2cClient.get(host, port, community, listOf(OID_SYS_UPTIME), timeoutMs = 3_000)) {
      is SnmpResponse.Success -> ConnectionTestResult.Reachable(res.latencyMs, "IF-MIB SNMPv2c switch reachable")
      is SnmpResponse.Timeout -> ConnectionTestResult.Unreachable(res.message)
      is SnmpResponse.Error   -> ConnectionTestResult.AuthRejected(res.message)
    }
  }

  suspend fun poll(asset: NetworkAsset, creds: DeviceCredentials?): SwitchReading {
    // startTs is both observedAtMs and the rate timestamp, so every port in one poll shares the
    // same time.
    val startTs = System.currentTimeMillis()

    if (vendorPorts.supports(asset)) {
      // CancellationException is rethrown so that coroutine cancellation propagates instead of
      // becoming an unreachable reading.
      return try {
        SwitchReading(
          assetId      = asset.id,
          reachable    = true,
          observedAtMs = startTs,
          source       = ReadingSource.LIVE_LAN,
          ports        = vendorPorts.read(asset, creds),
        )
      } catch (ce: CancellationException) { throw ce }
        catch (ex: Exception) {
        SwitchReading(
          assetId      = asset.id,
          reachable    = false,
          observedAtMs = startTs,
          source       = ReadingSource.LIVE_LAN,
          errorBanner  = ex.localizedMessage ?: "Switch inventory unavailable.",
        )
      }
    }

    val host = asset.managementAddress?.trim().orEmpty()
    val community = creds?.snmpCommunity?.trim().orEmpty()
    // Unlike testConnection, all three missing-setup cases here produce the same banner.
    if (host.isBlank() || community.isBlank() || asset.parsedMethod != ConnectionMethod.SNMP_V2C) {
      return SwitchReading(
        assetId = asset.id,
        reachable = false,
        observedAtMs = startTs,
        source = ReadingSource.LIVE_LAN,
        errorBanner = "Missing SNMPv2c credentials or management IP",
      )
    }
    val port = (asset.managementPort ?: 161L).toInt()
    val ping = SnmpV2cClient.get(host, port, community, listOf(OID_SYS_UPTIME), timeoutMs = 3_000)
    // Both Timeout and Error end the poll here, before any walk.
    if (ping !is SnmpResponse.Success) {
      return SwitchReading(
        assetId = asset.id,
        reachable = false,
        observedAtMs = startTs,
        source = ReadingSource.LIVE_LAN,
        errorBanner = "Switch unreachable at $host:$port",
      )
    }
    // sysUpTime counts hundredths of a second. For example, 9,000,000 gives 90,000 s, which is 1
    // day plus 3,600 s, shown as "1d 1h". Minutes are dropped.
    val uptimeTicks = (ping.varBinds.firstOrNull()?.value as? SnmpValue.TimeTicksVal)?.centiseconds
    val uptime = uptimeTicks?.let {
      val seconds = it / 100
      val days = seconds / 86_400
      val hours = (seconds % 86_400) / 3_600
      MetricValue.Available("${days}d ${hours}h")
    } ?: MetricValue.Unavailable()
    // Each column walk is capped at 12 rows, so a poll reports at most 12 ports.
    val ifDescr = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_DESCR, maxEntries = 12)
    val ifSpeed = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_SPEED, maxEntries = 12)
    val ifOper = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_OPER, maxEntries = 12)
    val ifInOctets = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_IN_OCTETS, maxEntries = 12)
    val ifOutOctets = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_OUT_OCTETS, maxEntries = 12)
    val ifInErrors = SnmpV2cClient.walkSubtree(host, port, community, OID_IF_IN_ERRORS, maxEntries = 12)
    // Rows are paired by list position across the walks, not by OID suffix. If another column
    // returns fewer rows, the missing entries give link down, "Auto" speed and Unavailable
    // metrics.
    val ports = ifDescr.mapIndexed { idx, row ->
      val label = (row.value as? SnmpValue.OctetStringVal)?.value ?: "Port ${idx + 1}"
      // In IF-MIB, operStatus 1 means up. Any other value, or no value, counts as down.
      val linkUp = (ifOper.getOrNull(idx)?.value as? SnmpValue.IntegerVal)?.value == 1L
      val speedBps = (ifSpeed.getOrNull(idx)?.value as? SnmpValue.CounterVal)?.value ?: 0L
      val speedText = when {
        // Integer division truncates: 1,000,000,000 gives "1Gbps", 2,500,000,000 gives "2Gbps",
        // and 100,000,000 gives "100Mbps". Zero, meaning missing, gives "Auto".
        speedBps >= 1_000_000_000L -> "${speedBps / 1_000_000_000L}Gbps"
        speedBps >= 1_000_000L -> "${speedBps / 1_000_000L}Mbps"
        else -> "Auto"
      }
      // Octet counters are cumulative, so the rates come from the change since the previous poll.
      val rxBytes = (ifInOctets.getOrNull(idx)?.value as? SnmpValue.CounterVal)?.value
      val txBytes = (ifOutOctets.getOrNull(idx)?.value as? SnmpValue.CounterVal)?.value
      val errTotal = (ifInErrors.getOrNull(idx)?.value as? SnmpValue.CounterVal)?.value
      // Rate keys combine asset id, port label and direction. This keeps rx and tx history apart,
      // and history carries over between polls only while the label stays the same.
      SwitchPortMetric(
        portName = label,
        linkUp = linkUp,
        speedLabel = speedText,
        rxMbps = rateMbps("${asset.id}|$label|rx", rxBytes, startTs),
        txMbps = rateMbps("${asset.id}|$label|tx", txBytes, startTs),
        errorFrames = errTotal?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable(),
      )
    }
    // The switch is reported reachable once the sysUpTime GET succeeds, even if every walk
    // returned nothing and ports is empty.
    return SwitchReading(
      assetId = asset.id,
      reachable = true,
      observedAtMs = startTs,
      source = ReadingSource.LIVE_LAN,
      uptimeLabel = uptime,
      ports = ports,
    )
  }

  companion object {
    private const val OID_SYS_UPTIME = "1.3.6.1.2.1.1.3.0"
    private const val OID_IF_DESCR = "1.3.6.1.2.1.2.2.1.2"
    private const val OID_IF_SPEED = "1.3.6.1.2.1.2.2.1.5"
    private const val OID_IF_OPER = "1.3.6.1.2.1.2.2.1.8"
    private const val OID_IF_IN_OCTETS = "1.3.6.1.2.1.2.2.1.10"
    private const val OID_IF_OUT_OCTETS = "1.3.6.1.2.1.2.2.1.16"
    private const val OID_IF_IN_ERRORS = "1.3.6.1.2.1.2.2.1.14"
  }
}
