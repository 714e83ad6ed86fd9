/*
 * Holds one PPPoE session's user, address, caller ID, uptime text and router asset.
 */
package com.example.model

data class PppoeSessionMetric(
    val username: String,
    val ipv4Address: String,
    val callerId: String,
    val uptimeLabel: String,
    val routerAssetId: String
)
