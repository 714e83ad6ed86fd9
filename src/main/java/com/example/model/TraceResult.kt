/*
 * Bundles one trace's outcome: direction, start asset, hops, downstream assets and subscribers,
 * and whether and where it stopped.
 */
package com.example.model

data class TraceResult(
    val direction: TraceDirection,
    val startAsset: NetworkAsset,
    val hops: List<TraceHop>,
    val downstreamOnus: List<NetworkAsset>,
    val downstreamSubscribers: List<SubscriberRecord>,
    val stoppedAtUnrecordedSplice: Boolean,
    val stoppingAsset: NetworkAsset? = null,
    val stoppingReason: String? = null
)
