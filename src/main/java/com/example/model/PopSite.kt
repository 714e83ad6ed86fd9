/*
 * Models a site document stored in Firestore and builds the field maps used to create or update
 * it. Both builders trim and truncate text, clamp coordinates to valid ranges, dedupe and cap
 * members, and drop blank notes. Timestamps are filled in by the server.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class PopSite(
    @DocumentId
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val latitude: Double = 37.7749,
    val longitude: Double = -122.4194,
    val notes: String? = null,
    val ownerId: String = "",
    val updatedBy: String = "",
    val version: Long = 1L,
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * For a new document, a blank ownerId falls back to editorUid and version is raised to at
     * least 1.
     */
    fun toCreateMap(editorUid: String): Map<String, Any> {
        // Blank notes such as "  " become null and are filtered out, so the !! never sees null.
        return mapOf(
            "name" to name.trim().take(80),
            "code" to code.trim().take(32),
            "latitude" to latitude.coerceIn(-90.0, 90.0),
            "longitude" to longitude.coerceIn(-180.0, 180.0),
            "notes" to notes?.trim()?.take(300).takeIf { !it.isNullOrBlank() },
            "ownerId" to ownerId.ifBlank { editorUid },
            "updatedBy" to editorUid,
            "version" to version.coerceAtLeast(1L),
            "memberUids" to memberUids.distinct().take(50),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        ).filterValues { it != null }.mapValues { it.value!! }
    }

    /**
     * Never writes ownerId or createdAt, and a caller-supplied nextVersion below 1 becomes 1.
     */
    fun toUpdateMap(editorUid: String, nextVersion: Long): Map<String, Any> {
        // Duplicates are removed before the cap, so 60 uids with 15 repeats keep all 45 distinct
        // ones.
        return mapOf(
            "name" to name.trim().take(80),
            "code" to code.trim().take(32),
            "latitude" to latitude.coerceIn(-90.0, 90.0),
            "longitude" to longitude.coerceIn(-180.0, 180.0),
            "notes" to notes?.trim()?.take(300).takeIf { !it.isNullOrBlank() },
            "updatedBy" to editorUid,
            "version" to nextVersion.coerceAtLeast(1L),
            "memberUids" to memberUids.distinct().take(50),
            "updatedAt" to FieldValue.serverTimestamp(),
        ).filterValues { it != null }.mapValues { it.value!! }
    }
}
