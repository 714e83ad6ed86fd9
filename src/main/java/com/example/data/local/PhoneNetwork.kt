/*
 * Bundles one workspace with its sites, assets, cables, port connections, subscribers and
 * snapshots as the single value PhoneNetworkCodec serializes.
 */
package com.example.data.local

import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PopSite
import com.example.model.PortConnection
import com.example.model.StatusSnapshot
import com.example.model.SubscriberRecord
import com.example.model.Workspace

/**
 * Only workspace and pops must be given; the other lists default to empty and revision to 1.
 */
data class PhoneNetwork(
    val workspace: Workspace,
    val pops: List<PopSite>,
    val assets: List<NetworkAsset> = emptyList(),
    val cables: List<FiberCable> = emptyList(),
    val connections: List<PortConnection> = emptyList(),
    val subscribers: List<SubscriberRecord> = emptyList(),
    val snapshots: List<StatusSnapshot> = emptyList(),
    val revision: Long = 1L
)
