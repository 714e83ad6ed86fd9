/*
 * Defines a Room row for locally cached connections between asset ports, stored in the
 * cached_connections table.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The nullable properties cableId, fiberColor and spliceLossDb become nullable columns, so a row
 * may lack them, and the string id is the primary key.
 */
@Entity(tableName = "cached_connections")
data class CachedConnectionEntity(
    @PrimaryKey val id: String,
    val workspaceId: String,
    val popId: String,
    val fromAssetId: String,
    val fromPort: String,
    val toAssetId: String,
    val toPort: String,
    val cableId: String?,
    val fiberCoreNumber: Long,
    val fiberColor: String?,
    val connectionType: String,
    val spliceLossDb: Double?,
    val version: Long,
    val syncState: String,
    val updatedAtMs: Long
)
