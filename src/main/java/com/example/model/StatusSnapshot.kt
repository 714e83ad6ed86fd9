/*
 * Holds one status observation of a target, read from Firestore with its document ID and server
 * timestamps filled in and unknown fields ignored. toCreateMap builds the fields for a new
 * document: strings are trimmed, capped and defaulted, numbers clamped, members deduplicated and
 * both timestamps set to server time. The editor's UID becomes updatedBy, and also ownerId when
 * that is blank.
 */
package com.example.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The id comes from the document path, so toCreateMap leaves it out.
 */
@IgnoreExtraProperties
data class StatusSnapshot(
  @DocumentId
  val id: String = "",
  val targetId: String = "",
  val targetType: String = "ONU",
  val sourceLabel: String = "",
  val observedAtMs: Long = 0L,
  val reachable: Boolean = false,
  val onuOnline: Boolean = false,
  val pppoeOnline: Boolean = false,
  val rxPowerDbm: Double? = null,
  val disconnectReason: String? = null,
  val summaryText: String = "",
  val ownerId: String = "",
  val updatedBy: String = "",
  val memberUids: List<String> = emptyList(),
  @ServerTimestamp
  val createdAt: Timestamp? = null,
  @ServerTimestamp
  val updatedAt: Timestamp? = null
) {
  /**
   * A default snapshot yields observedAtMs 1_600_000_000_000 and summaryText "Status updated"; an
   * rxPowerDbm of -75.0 is stored as -60.0.
   */
  fun toCreateMap(editorUid: String): Map<String, Any> {
    return linkedMapOf(
      "targetId" to targetId,
      "targetType" to targetType,
      "sourceLabel" to sourceLabel.trim().ifBlank { "Android-Field" }.take(80),
      "observedAtMs" to observedAtMs.coerceIn(1_600_000_000_000L, 4_102_444_800_000L),
      "reachable" to reachable,
      "onuOnline" to onuOnline,
      "pppoeOnline" to pppoeOnline,
      "rxPowerDbm" to rxPowerDbm?.coerceIn(-60.0, 20.0),
      "disconnectReason" to disconnectReason?.trim()?.take(80)?.takeIf { it.isNotBlank() },
      "summaryText" to summaryText.trim().ifBlank { "Status updated" }.take(240),
      "ownerId" to ownerId.ifBlank { editorUid },
      "updatedBy" to editorUid,
      "memberUids" to memberUids.distinct().take(50),
      "createdAt" to FieldValue.serverTimestamp(),
      "updatedAt" to FieldValue.serverTimestamp()
    )
      // Absent optional fields are left out of the document entirely
      .filterValues { it != null }
      .mapValues { it.value!! }
  }
}
