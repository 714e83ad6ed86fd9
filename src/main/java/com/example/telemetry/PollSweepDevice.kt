/*
 * Polls one device per call as part of a sweep and writes what it learns into maps and counters
 * shared with the other devices' calls. After the backoff check it counts the attempt and takes a
 * permit from the engine's semaphore. It then fetches vaulted credentials and picks an adapter by
 * asset type. The reading lands in the matching output map, and the engine's failure counts and
 * backoff times are updated. The permit is released in finally on every path, including a thrown
 * cancellation.
 */
package com.example.telemetry

import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.MikroTikReading
import com.example.model.NetworkAsset
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.SwitchReading
import com.example.security.DeviceCredentials
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Polls a single device during [DevicePollingEngine.pollSweep], recording its fresh
 * reading into the sweep's output maps and its reachability into [reachability].
 *
 * Skips devices still inside their backoff window unless [forceIgnoreBackoff] is set
 * or the device is the focused asset.
 */
internal suspend fun pollSweepDevice(
    device: NetworkAsset,
    focusedAssetId: String?,
    engine: DevicePollingEngine,
    forceIgnoreBackoff: Boolean,
    now: Long,
    attempted: AtomicInteger,
    reachability: ConcurrentHashMap<String, Boolean>,
    routersOut: MutableMap<String, MikroTikReading>,
    unreachableCount: AtomicInteger,
    onusByOlt: Map<String, List<Pair<NetworkAsset, String>>>,
    oltsOut: MutableMap<String, OltReading>,
    switchesOut: MutableMap<String, SwitchReading>,
    onusOut: MutableMap<String, OnuReading>,
) {
    val isFocused = device.id == focusedAssetId
    // With no entry the bound is 0, so the device is never in backoff. For example, now = 1000 is
    // not below 0, so the device is polled.
    val backoffUntil = engine.backoffUntilMs[device.id] ?: 0L
    // Skip devices still inside their backoff window, unless backoff is forced off
    // or the device is the focused asset.
    if (!forceIgnoreBackoff && !isFocused && now < backoffUntil) return

    // The attempt is counted before waiting for a permit, so polls that later throw are still
    // included.
    attempted.incrementAndGet()
    // Acquiring outside the try means finally only releases a permit that was actually taken.
    engine.concurrencySemaphore.acquire()
    // Set once the endpoint is known; a failure before that leaves no reachability entry.
    var hasEndpoint = false
    try {
        val credentials = engine.credentialVault.getCredentials(device.id)
        // A vaulted endpoint override takes precedence over the asset.
        val polled = credentials?.endpointFor(device) ?: device
        // Reachability is only written when the device has a nonblank address and a method other
        // than NONE.
        hasEndpoint = !polled.managementAddress.isNullOrBlank() &&
            polled.parsedMethod != ConnectionMethod.NONE
        when (device.parsedType) {
            AssetType.MIKROTIK_ROUTER -> {
                val reading = engine.mikroTikAdapter.poll(polled, credentials)
                if (hasEndpoint) reachability[device.id] = reading.reachable
                if (reading.reachable) {
                    // Success resets the failure count and clears any backoff, so the next sweep
                    // polls the device normally.
                    engine.failureCounts[device.id] = 0
                    engine.backoffUntilMs.remove(device.id)
                    routersOut[device.id] = reading
                } else {
                    unreachableCount.incrementAndGet()
                    engine.recordBackoff(device.id, now)
                    // A failed reading is stored only if the map holds nothing for this device
                    // yet, so an existing entry is kept.
                    if (device.id !in routersOut) routersOut[device.id] = reading
                }
            }
            AssetType.OLT -> {
                val onuLinks = onusByOlt[device.id].orEmpty()
                val driver = OltDriver.fromId(device.oltDriverId)
                // A driver with vendor inventory wins first, then Telnet or web methods go to
                // pollVsol, and everything else uses the pilot adapter.
                val reading = when {
                    driver != null && driver.vendorInventory ->
                        engine.pollVendor(polled, credentials, driver, onuLinks)
                    polled.parsedMethod == ConnectionMethod.OLT_TELNET ||
                        polled.parsedMethod == ConnectionMethod.VSOL_EPON_WEB ->
                        engine.pollVsol(polled, credentials, onuLinks)
                    else -> engine.pilotOltAdapter.poll(polled, credentials, onuLinks)
                }
                if (hasEndpoint) reachability[device.id] = reading.reachable
                if (reading.reachable) {
                    engine.failureCounts[device.id] = 0
                    engine.backoffUntilMs.remove(device.id)
                    oltsOut[device.id] = reading
                    // ONU readings are merged by their own asset id, and only when the OLT
                    // answered.
                    reading.onuReadings.forEach { onusOut[it.onuAssetId] = it }
                } else {
                    unreachableCount.incrementAndGet()
                    engine.recordBackoff(device.id, now)
                    // Unlike routers and switches, a failed OLT reading always replaces any
                    // existing entry.
                    oltsOut[device.id] = reading
                }
            }
            AssetType.MANAGED_SWITCH -> {
                val reading = engine.switchAdapter.poll(polled, credentials)
                if (hasEndpoint) reachability[device.id] = reading.reachable
                if (reading.reachable) {
                    engine.failureCounts[device.id] = 0
                    engine.backoffUntilMs.remove(device.id)
                    switchesOut[device.id] = reading
                } else {
                    unreachableCount.incrementAndGet()
                    engine.recordBackoff(device.id, now)
                    if (device.id !in switchesOut) switchesOut[device.id] = reading
                }
            }
            else -> Unit
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than counted as a failed poll, so the sweep can stop.
        throw error
    } catch (_: Exception) {
        // A poll that throws counts as a failed one, and the previous reading stays.
        if (hasEndpoint) reachability[device.id] = false
        unreachableCount.incrementAndGet()
        engine.recordBackoff(device.id, now)
    } finally {
        engine.concurrencySemaphore.release()
    }
}
