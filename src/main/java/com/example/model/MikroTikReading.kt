/*
 * Holds one immutable snapshot of an asset's router state at observedAtMs.
 */
package com.example.model

/**
 * Metrics default to MetricValue.Unavailable and lists to empty, so only the first four fields
 * must be given; pppoeStatusKnown defaults to true.
 */
data class MikroTikReading(
    val assetId: String,
    val reachable: Boolean,
    val observedAtMs: Long,
    val source: ReadingSource,
    val uptimeLabel: MetricValue<String> = MetricValue.Unavailable(),
    val cpuLoadPercent: MetricValue<Int> = MetricValue.Unavailable(),
    val memoryUsedPercent: MetricValue<Int> = MetricValue.Unavailable(),
    val interfaces: List<RouterInterfaceMetric> = emptyList(),
    val activePppoeSessions: List<PppoeSessionMetric> = emptyList(),
    val pppoeAccounts: List<PppoeAccount> = emptyList(),
    val pppoeStatusKnown: Boolean = true,
    val errorBanner: String? = null
)
