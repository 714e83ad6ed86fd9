/*
 * Models a Firestore document that links a port on one asset to a port on another, and builds the
 * field maps written when such a link is created or updated. Both builders trim and cap strings,
 * clamp numbers, drop null entries and let the server set timestamps. The update map leaves out
 * ownerId and createdAt and takes its version from the caller.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default, so Firestore's object mapping can construct the class without
 * arguments. Fields stored in the document but not declared here are ignored.
 */
@IgnoreExtraProperties
data class PortConnection(
    @DocumentId
    val id: String = "",
    val popId: String = "",
    val fromAssetId: String = "",
    val fromPort: String = "",
    val toAssetId: String = "",
    val toPort: String = "",
    val cableId: String? = null,
    val fiberCoreNumber: Long = 0,
    val fiberColor: String? = null,
    val connectionType: String = "FIBER_CORE",
    val spliceLossDb: Double? = null,
    val medium: String? = null,
    val ownerId: String = "",
    val updatedBy: String = "",
    val version: Long = 1,
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    val parsedConnectionType: ConnectionType
        get() = ConnectionType.fromRaw(connectionType)

    /**
     * Optional fields that are null or blank after trimming are left out entirely, because the
     * trailing filter drops null values before the non-null cast.
     */
    fun toCreateMap(editorUid: String): Map<String, Any> {
        return buildMap {
            put("popId", popId)
            put("fromAssetId", fromAssetId)
            put("fromPort", fromPort.trim().take(48))
            put("toAssetId", toAssetId)
            put("toPort", toPort.trim().take(48))
            put("cableId", cableId?.trim()?.take(128)?.takeIf { it.isNotBlank() })
            // Core numbers are clamped to 0..288, so 300 becomes 288 and -1 becomes 0. Splice loss
            // is clamped to 0.0..30.0 the same way.
            put("fiberCoreNumber", fiberCoreNumber.coerceIn(0, 288))
            put("fiberColor", fiberColor?.trim()?.take(32)?.takeIf { it.isNotBlank() })
            put("connectionType", parsedConnectionType.name)
            put("spliceLossDb", spliceLossDb?.coerceIn(0.0, 30.0))
            put("medium", medium)
            // When no owner is set, the creating editor becomes the owner.
            put("ownerId", ownerId.ifBlank { editorUid })
            put("updatedBy", editorUid)
            put("version", version.coerceAtLeast(1))
            put("memberUids", memberUids.distinct().take(50))
            put("createdAt", FieldValue.serverTimestamp())
            put("updatedAt", FieldValue.serverTimestamp())
        }.filterValues { it != null }.mapValues { it.value!! }
    }

    /**
     * The caller supplies nextVersion, and a value below 1 is raised to 1.
     */
    fun toUpdateMap(editorUid: String, nextVersion: Long): Map<String, Any> {
        return buildMap {
            put("popId", popId)
            put("fromAssetId", fromAssetId)
            put("fromPort", fromPort.trim().take(48))
            put("toAssetId", toAssetId)
            put("toPort", toPort.trim().take(48))
            put("cableId", cableId?.trim()?.take(128)?.takeIf { it.isNotBlank() })
            put("fiberCoreNumber", fiberCoreNumber.coerceIn(0, 288))
            put("fiberColor", fiberColor?.trim()?.take(32)?.takeIf { it.isNotBlank() })
            put("connectionType", parsedConnectionType.name)
            put("spliceLossDb", spliceLossDb?.coerceIn(0.0, 30.0))
            put("medium", medium)
            put("updatedBy", editorUid)
            put("version", nextVersion.coerceAtLeast(1))
            put("memberUids", memberUids.distinct().take(50))
            put("updatedAt", FieldValue.serverTimestamp())
        }.filterValues { it != null }.mapValues { it.value!! }
    }
}
