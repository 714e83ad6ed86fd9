/*
 * Holds one snapshot of an OLT asset: reachability, observation time and source. Uplink status
 * defaults to Unavailable, the ports, alarms, ONU readings and inventory default to empty, and the
 * banner defaults to null, so only four fields are required.
 */
package com.example.model

data class OltReading(
    val assetId: String,
    val reachable: Boolean,
    val observedAtMs: Long,
    val source: ReadingSource,
    val uplinkStatus: MetricValue<String> = MetricValue.Unavailable(),
    val ponPorts: List<OltPonPortMetric> = emptyList(),
    val alarms: List<String> = emptyList(),
    val onuReadings: List<OnuReading> = emptyList(),
    val inventory: List<OltInventoryOnu> = emptyList(),
    val errorBanner: String? = null
)
