package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Subscriber document stored in Firestore.
 *
 * [updatedBy] is always set to the editor's uid on save.
 * [memberUids] is de-duplicated and capped at 50 entries when written.
 */
@IgnoreExtraProperties
data class SubscriberRecord(
    @DocumentId
    val id: String = "",
    /** Service / wholesale reference. */
    val customerRef: String = "",
    val serviceLabel: String? = null,
    val mobileNumber: String? = null,
    val address: String? = null,
    val popId: String = "",
    val onuAssetId: String = "",
    /** PPPoE login; trimmed to 64 characters when written. */
    val pppoeUsername: String = "",
    val planTier: String? = null,
    /** Falls back to the editor's uid on create; never written by updates. */
    val ownerId: String = "",
    /** Set to the editor's uid on every create/update. */
    val updatedBy: String = "",
    /** Written as at least 1; updates write the caller-supplied next version. */
    val version: Long = 1L,
    /**
     * Firebase UIDs of the row's members; de-duplicated and capped at 50 when written.
     */
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
) {
    /**
     * Fills ownerId with editorUid when blank and writes version as at least 1, so 0 is written as
     * 1.
     */
    fun toCreateMap(editorUid: String): Map<String, Any> {
        // Members are de-duplicated before the cap, so ["a","a","b"] becomes ["a","b"] and up to
        // 50 distinct uids are kept.
        val fields = mutableMapOf<String, Any?>(
            "customerRef" to customerRef.trim().take(64),
            "serviceLabel" to serviceLabel?.trim()?.take(80)?.takeIf { it.isNotBlank() },
            "mobileNumber" to mobileNumber,
            "address" to address,
            "popId" to popId,
            "onuAssetId" to onuAssetId,
            "pppoeUsername" to pppoeUsername.trim().take(64),
            "planTier" to planTier?.trim()?.take(48)?.takeIf { it.isNotBlank() },
            "ownerId" to ownerId.ifBlank { editorUid },
            "updatedBy" to editorUid,
            "version" to version.coerceAtLeast(1L),
            "memberUids" to memberUids.distinct().take(50),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // The cast holds because null values are filtered out first.
        @Suppress("UNCHECKED_CAST")
        return fields.filterValues { it != null } as Map<String, Any>
    }

    /**
     * Leaves out ownerId and createdAt, so this map never carries them. The caller supplies
     * nextVersion; it is not derived from version here, and 0 or less is written as 1.
     */
    fun toUpdateMap(editorUid: String, nextVersion: Long): Map<String, Any> {
        val fields = mutableMapOf<String, Any?>(
            "customerRef" to customerRef.trim().take(64),
            "serviceLabel" to serviceLabel?.trim()?.take(80)?.takeIf { it.isNotBlank() },
            "mobileNumber" to mobileNumber,
            "address" to address,
            "popId" to popId,
            "onuAssetId" to onuAssetId,
            "pppoeUsername" to pppoeUsername.trim().take(64),
            "planTier" to planTier?.trim()?.take(48)?.takeIf { it.isNotBlank() },
            "updatedBy" to editorUid,
            "version" to nextVersion.coerceAtLeast(1L),
            "memberUids" to memberUids.distinct().take(50),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // Dropping nulls leaves the key out of the map instead of writing null, so a blank
        // serviceLabel or planTier sends no value for that field.
        @Suppress("UNCHECKED_CAST")
        return fields.filterValues { it != null } as Map<String, Any>
    }
}
