/*
 * Bundles one sweep's outcome: readings per device kind, each in its own map, plus the overall
 * connectivity state and the unreachable count.
 */
package com.example.telemetry

import com.example.model.MikroTikReading
import com.example.model.MonitoringConnectivityState
import com.example.model.OltReading
import com.example.model.OnuReading
import com.example.model.SwitchReading

/**
 * deviceReachability defaults to an empty map, so callers may omit it.
 */
data class TelemetrySweepResult(
    val routerReadings: Map<String, MikroTikReading>,
    val oltReadings: Map<String, OltReading>,
    val switchReadings: Map<String, SwitchReading>,
    val onuReadings: Map<String, OnuReading>,
    val connectivityState: MonitoringConnectivityState,
    val unreachableCount: Int,
    val deviceReachability: Map<String, Boolean> = emptyMap(),
)
