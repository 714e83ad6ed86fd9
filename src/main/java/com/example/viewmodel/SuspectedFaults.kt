/*
 * Recomputes suspected fault areas for the topology in UI state, using a fresh sweep's ONU
 * readings instead of those already held in state.
 */
package com.example.viewmodel

import com.example.domain.TopologyTraceEngine
import com.example.model.SuspectedFaultArea
import com.example.telemetry.TelemetrySweepResult

internal fun suspectedFaults(
    current: FiberOpsUiState,
    sweep: TelemetrySweepResult,
): List<SuspectedFaultArea> = TopologyTraceEngine.analyzeSuspectedFaults(
    assets = current.assets,
    cables = current.cables,
    connections = current.connections,
    onuReadings = sweep.onuReadings,
)
