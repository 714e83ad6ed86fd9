/*
 * Defines a Room row for locally cached cables, where Room maps each constructor property to a
 * column of its table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row is unique by its string id primary key, and every column is non-null.
 */
@Entity(tableName = "cached_cables")
data class CachedCableEntity(
    @PrimaryKey val id: String,
    val workspaceId: String,
    val name: String,
    val popId: String,
    val cableType: String,
    val coreCount: Long,
    val fromAssetId: String,
    val toAssetId: String,
    val waypointsEncoded: String,
    val lengthMeters: Long,
    val version: Long,
    val syncState: String,
    val updatedAtMs: Long
)
