/*
 * Room row that caches the last observed status of one target in a workspace.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by targetId alone, so each new upsert replaces that target's earlier row.
 */
@Entity(tableName = "cached_snapshots")
data class CachedSnapshotEntity(
    @PrimaryKey val targetId: String,
    val workspaceId: String,
    val targetType: String,
    val sourceLabel: String,
    val observedAtMs: Long,
    val reachable: Boolean,
    val onuOnline: Boolean,
    val pppoeOnline: Boolean,
    val rxPowerDbm: Double?,
    val disconnectReason: String?,
    val summaryText: String
)
