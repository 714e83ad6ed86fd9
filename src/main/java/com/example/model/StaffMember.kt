/*
 * Models a staff record stored in Firestore. The document ID comes from the document path, unknown
 * stored fields are ignored on read, and the timestamps are filled by the server. toCreateMap
 * builds the payload for a new document from these values after normalising and capping them.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class StaffMember(
    @DocumentId val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val role: String = StaffRole.VIEWER.name,
    val assignedPopIds: List<String> = emptyList(),
    val adminUids: List<String> = emptyList(),
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * An unknown or differently cased stored role resolves through fromRaw, so an invalid value
     * reads as VIEWER.
     */
    val parsedRole: StaffRole
        get() = StaffRole.fromRaw(role)

    /**
     * Leaves out id, which lives in the document path. A blank name becomes "Staff Member", and
     * lists are deduplicated before capping, so 12 distinct admin UIDs keep the first 10.
     */
    fun toCreateMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "displayName" to displayName.trim().ifBlank { "Staff Member" }.take(80),
        "role" to parsedRole.name,
        "assignedPopIds" to assignedPopIds.distinct().take(20),
        "adminUids" to adminUids.distinct().take(10),
        "memberUids" to memberUids.distinct().take(50),
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp()
    )
}
