/*
 * Immutable per-port snapshot of a switch, whose traffic rates and error frames default to
 * Unavailable when not supplied.
 */
package com.example.model

data class SwitchPortMetric(
    val portName: String,
    val linkUp: Boolean,
    val speedLabel: String,
    val rxMbps: MetricValue<Double> = MetricValue.Unavailable(),
    val txMbps: MetricValue<Double> = MetricValue.Unavailable(),
    val errorFrames: MetricValue<Long> = MetricValue.Unavailable()
)
