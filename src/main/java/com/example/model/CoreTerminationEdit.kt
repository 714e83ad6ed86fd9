/*
 * Immutable value bundling one cable core's termination edit, including its source port and
 * location.
 */
package com.example.model

/**
 * replaceClosureId and replacementCore default to null, so callers may omit both.
 */
data class CoreTerminationEdit(
    val cableId: String,
    val core: Long,
    val expectedLink: PortConnection?,
    val sourcePort: String,
    val kind: AssetType,
    val name: String,
    val point: GeoPoint,
    val outputs: Int,
    val replaceClosureId: String? = null,
    val replacementCore: Long? = null,
)
