/*
 * Immutable record of one suspected fault: the shared asset, affected ONUs, highlight sets and
 * supporting observations.
 */
package com.example.model

/**
 * Cable and core number default to null, so an area may name only the shared asset.
 */
data class SuspectedFaultArea(
    val id: String,
    val sharedAsset: NetworkAsset,
    val sharedCable: FiberCable? = null,
    val sharedCoreNumber: Int? = null,
    val affectedOnuIds: Set<String>,
    /** How many ONUs are mapped to this branch. */
    val totalMappedOnusOnBranch: Int,
    val highlightedAssetIds: Set<String>,
    val highlightedCableIds: Set<String>,
    val observations: List<FaultObservationEvidence>,
    val hasPartialData: Boolean,
    val summaryReason: String,
    val newestObservationMs: Long
)
