package com.example.telemetry

import com.example.model.MikroTikReading
import com.example.model.NetworkAsset
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.SwitchReading
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * The concurrent fan-out of one polling sweep: one coroutine per managed device, launched in
 * [scope] and all awaited together. See [pollSweepDevice] for the per-asset body, which writes
 * its results into [routersOut]/[oltsOut]/[switchesOut]/[onusOut].
 */
internal suspend fun pollDevicesConcurrently(
    scope: CoroutineScope,
    managedDevices: List<NetworkAsset>,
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
    onusOut: MutableMap<String, OnuReading>
) = managedDevices.map { device ->
    scope.async {
        // Every coroutine shares the same counters, reachability map and output maps, and one
        // sweep-wide now timestamp. awaitAll resumes only once every device's call has finished
        // (pollSweepDevice catches a failing poll), so results must be read from the output maps
        // after it returns.
        pollSweepDevice(
            device = device,
            focusedAssetId = focusedAssetId,
            engine = engine,
            forceIgnoreBackoff = forceIgnoreBackoff,
            now = now,
            attempted = attempted,
            reachability = reachability,
            routersOut = routersOut,
            unreachableCount = unreachableCount,
            onusByOlt = onusByOlt,
            oltsOut = oltsOut,
            switchesOut = switchesOut,
            onusOut = onusOut
        )
    }
}.awaitAll()
