/*
 * Immutable snapshot of one switch at observedAtMs, with uptime defaulting to Unavailable and
 * ports to an empty list.
 */
package com.example.model

data class SwitchReading(
    val assetId: String,
    val reachable: Boolean,
    val observedAtMs: Long,
    val source: ReadingSource,
    val uptimeLabel: MetricValue<String> = MetricValue.Unavailable(),
    val ports: List<SwitchPortMetric> = emptyList(),
    val errorBanner: String? = null
)
