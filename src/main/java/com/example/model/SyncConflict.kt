/*
 * Describes one edit conflict: entity, local and remote summaries, base and remote versions,
 * detection time.
 */
package com.example.model

data class SyncConflict(
    val editId: String,
    val entityType: String,
    val entityId: String,
    val entityLabel: String,
    val localSummary: String,
    val remoteSummary: String,
    val baseVersion: Long,
    val remoteVersion: Long,
    val detectedAtMs: Long
)
