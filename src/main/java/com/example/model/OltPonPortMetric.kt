package com.example.model

/**
 * txPowerDbm defaults to Unavailable, so an unread power isn't mistaken for 0 dBm.
 */
data class OltPonPortMetric(
    val portName: String,
    // null = port state unknown
    val operUp: Boolean?,
    val registeredOnus: Int,
    val onlineOnus: Int,
    val txPowerDbm: MetricValue<Double> = MetricValue.Unavailable(),
    // false = ONU inventory unavailable
    val inventoryAvailable: Boolean = true
)
