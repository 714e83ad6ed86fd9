package com.example.domain

import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.SubscriberRecord

/** Network map: assets with their connections, cables and subscribers. */
data class GuidedTopology(
    val assets: List<NetworkAsset>,
    val connections: List<PortConnection> = emptyList(),
    val cables: List<FiberCable> = emptyList(),
    val subscribers: List<SubscriberRecord> = emptyList()
)
