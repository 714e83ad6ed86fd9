/*
 * Room row for the pending_edits table, one per editId, holding an edit's JSON payload, its base
 * version, a status string and optional remote conflict details.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_edits")
data class PendingEditEntity(
    @PrimaryKey val editId: String,
    val workspaceId: String,
    val entityType: String,
    val entityId: String,
    val entityLabel: String,
    val operation: String,
    val payloadJson: String,
    val localSummary: String,
    val baseVersion: Long,
    val status: String,
    val remoteConflictSummary: String?,
    val remoteConflictVersion: Long?,
    val createdAtMs: Long
)
