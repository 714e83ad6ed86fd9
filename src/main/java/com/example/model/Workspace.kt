/*
 * Models a Firestore workspace document and builds the field map written when a workspace is
 * created.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The defaults let Firestore build this without arguments, and stored fields not listed here are
 * ignored.
 */
@IgnoreExtraProperties
data class Workspace(
    @DocumentId
    val id: String = "",
    val name: String = "",
    val ownerId: String = "",
    val memberUids: List<String> = emptyList(),
    val adminUids: List<String> = emptyList(),
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * Caps the name at 80 characters and keeps the first 50 distinct members and 10 distinct
     * admins; the server sets both timestamps.
     */
    fun toCreateMap(): Map<String, Any?> = mapOf(
        "name" to name.trim().take(80),
        "ownerId" to ownerId,
        "memberUids" to memberUids.distinct().take(50),
        "adminUids" to adminUids.distinct().take(10),
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp()
    )
}
