/*
 * Describes one router interface: running flag, nullable Mbps rates, link-speed label.
 */
package com.example.model

data class RouterInterfaceMetric(
    val name: String,
    val running: Boolean,
    val rxMbps: Double?,
    val txMbps: Double?,
    val linkSpeedLabel: String = "1Gbps"
)
