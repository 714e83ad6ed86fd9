/*
 * Immutable record of one observed ONU disconnect and its reading source.
 */
package com.example.model

/**
 * Data-class equality compares all six fields, including observedAtMs.
 */
data class FaultObservationEvidence(
    val onuAssetId: String,
    val onuName: String,
    val serialNumber: String,
    val disconnectReason: String,
    val observedAtMs: Long,
    val source: ReadingSource,
)
