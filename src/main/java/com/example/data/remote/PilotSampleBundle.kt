/*
 * Holds five lists of network records (sites, assets, cables, port connections, subscribers)
 * together as one value.
 */
package com.example.data.remote

import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PopSite
import com.example.model.PortConnection
import com.example.model.SubscriberRecord

/**
 * As a data class, its equality and copy cover all five lists.
 */
data class PilotSampleBundle(
    val pops: List<PopSite>,
    val assets: List<NetworkAsset>,
    val cables: List<FiberCable>,
    val connections: List<PortConnection>,
    val subscribers: List<SubscriberRecord>
)
