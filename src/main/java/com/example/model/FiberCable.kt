/*
 * Holds one cable record as Firestore reads it, with defaults for any missing field, and builds
 * the maps written back on create and update. Both write maps apply the same limits to the
 * editable fields and stamp the editor's uid. They also normalize the cable type. Waypoint strings
 * are stored raw and only parsed when read through decodedWaypoints.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fiber cable between two assets, optionally routed through encoded [waypoints].
 */
@IgnoreExtraProperties
data class FiberCable(
    @DocumentId val id: String = "",
    val name: String = "",
    val popId: String = "",
    val cableType: String = "FEEDER",
    val coreCount: Long = 12,
    val fromAssetId: String = "",
    val toAssetId: String = "",
    val waypoints: List<String> = emptyList(),
    val lengthMeters: Long = 100,
    val ownerId: String = "",
    val updatedBy: String = "",
    val version: Long = 1,
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
) {
    /**
     * Both write maps store this enum's name, not the raw cableType string.
     */
    val parsedCableType: CableType get() = CableType.fromRaw(cableType)

    /** Decoded polyline waypoints in order; entries that fail to decode are skipped. */
    fun decodedWaypoints(): List<GeoPoint> =
        waypoints.mapNotNull { GeoPoint.decode(it) }

    /**
     * Clamps fields before writing. For example, coreCount 0 becomes 1 and 400 becomes 288. The
     * name is trimmed to 80 characters, waypoints keep their first 64, and memberUids are
     * deduplicated before being cut to 50. A blank owner falls back to the editor. Both timestamps
     * are set by the server.
     */
    fun toCreateMap(editorUid: String): Map<String, Any> = mapOf(
        "name" to name.trim().take(80),
        "popId" to popId,
        "cableType" to parsedCableType.name,
        "coreCount" to coreCount.coerceIn(1L, 288L),
        "fromAssetId" to fromAssetId,
        "toAssetId" to toAssetId,
        "waypoints" to waypoints.take(64),
        "lengthMeters" to lengthMeters.coerceIn(0L, 500_000L),
        "ownerId" to ownerId.ifBlank { editorUid },
        "updatedBy" to editorUid,
        "version" to version.coerceAtLeast(1L),
        "memberUids" to memberUids.distinct().take(50),
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp(),
    )

    /**
     * Leaves out ownerId and createdAt, so the map cannot set either. The version is taken from
     * nextVersion rather than this object, with a floor of 1.
     */
    fun toUpdateMap(editorUid: String, nextVersion: Long): Map<String, Any> = mapOf(
        "name" to name.trim().take(80),
        "popId" to popId,
        "cableType" to parsedCableType.name,
        "coreCount" to coreCount.coerceIn(1L, 288L),
        "fromAssetId" to fromAssetId,
        "toAssetId" to toAssetId,
        "waypoints" to waypoints.take(64),
        "lengthMeters" to lengthMeters.coerceIn(0L, 500_000L),
        "updatedBy" to editorUid,
        "version" to nextVersion.coerceAtLeast(1L),
        "memberUids" to memberUids.distinct().take(50),
        "updatedAt" to FieldValue.serverTimestamp(),
    )
}
