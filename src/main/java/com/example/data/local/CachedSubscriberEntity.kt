/*
 * Room row that caches one subscriber's service record for a workspace, along with its sync
 * fields.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by id; version and syncState are stored as given, with no checks here.
 */
@Entity(tableName = "cached_subscribers")
data class CachedSubscriberEntity(
    @PrimaryKey val id: String,
    val workspaceId: String,
    val customerRef: String,
    val serviceLabel: String?,
    val popId: String,
    val onuAssetId: String,
    val pppoeUsername: String,
    val planTier: String?,
    val version: Long,
    val syncState: String,
    val updatedAtMs: Long
)
