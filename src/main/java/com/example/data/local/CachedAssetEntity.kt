package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached row of a network asset; the primary key is id alone.
 */
@Entity(tableName = "cached_assets")
data class CachedAssetEntity(
    @PrimaryKey val id: String,
    val workspaceId: String,
    val name: String,
    val assetType: String,
    val popId: String,
    val vendor: String?,
    val model: String?,
    val firmware: String?,
    val managementAddress: String?,
    val managementPort: Long?,
    val connectionMethod: String,
    val serialNumber: String?,
    val onuSnmpIndex: String?,
    val splitterRatio: String?,
    val portCount: Long,
    val latitude: Double,
    val longitude: Double,
    val diagramX: Double,
    val diagramY: Double,
    val notes: String?,
    val version: Long,
    val syncState: String,
    val updatedAtMs: Long
)
