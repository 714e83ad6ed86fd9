/*
 * Declares the Room queries over the workspace-scoped cache tables. The observe methods return
 * Flows that emit again whenever their table changes. The upserts use REPLACE for single rows and
 * for batches, and the deletes work by id. Callers read through the Flows, write fetched data
 * through the upserts, and queue local graph edits in pending_graph_edits until deletePendingEdit
 * removes them.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FiberOpsDao {
    /**
     * Newest first by updatedAtMs. Connections and subscribers use the same order, cables sort by
     * name, and snapshots sort by observedAtMs.
     */
    @Query("SELECT * FROM cached_assets WHERE workspaceId = :workspaceId ORDER BY updatedAtMs DESC")
    fun observeAssets(workspaceId: String): Flow<List<CachedAssetEntity>>

    @Query("SELECT * FROM cached_cables WHERE workspaceId = :workspaceId ORDER BY name ASC")
    fun observeCables(workspaceId: String): Flow<List<CachedCableEntity>>

    @Query("SELECT * FROM cached_connections WHERE workspaceId = :workspaceId ORDER BY updatedAtMs DESC")
    fun observeConnections(workspaceId: String): Flow<List<CachedConnectionEntity>>

    @Query("SELECT * FROM cached_subscribers WHERE workspaceId = :workspaceId ORDER BY updatedAtMs DESC")
    fun observeSubscribers(workspaceId: String): Flow<List<CachedSubscriberEntity>>

    @Query("SELECT * FROM cached_snapshots WHERE workspaceId = :workspaceId ORDER BY observedAtMs DESC")
    fun observeSnapshots(workspaceId: String): Flow<List<CachedSnapshotEntity>>

    /**
     * Oldest first, so consumers see queued edits in the order they were last touched.
     */
    @Query("SELECT * FROM pending_graph_edits WHERE workspaceId = :workspaceId ORDER BY updatedAtMs ASC")
    fun observePendingEdits(workspaceId: String): Flow<List<PendingEditEntity>>

    /**
     * One-shot read with no ORDER BY, so the row order is not guaranteed, unlike the Flow above.
     */
    @Query("SELECT * FROM pending_graph_edits WHERE workspaceId = :workspaceId")
    suspend fun getPendingEditsOnce(workspaceId: String): List<PendingEditEntity>

    /**
     * REPLACE deletes any row with the same primary key and then inserts the new one, so each
     * upsert acts as insert-or-overwrite. The batch versions apply the same rule to each row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAsset(item: CachedAssetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAssets(items: List<CachedAssetEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCable(item: CachedCableEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCables(items: List<CachedCableEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConnection(item: CachedConnectionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConnections(items: List<CachedConnectionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSubscriber(item: CachedSubscriberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSubscribers(items: List<CachedSubscriberEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshot(item: CachedSnapshotEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshots(items: List<CachedSnapshotEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingEdit(edit: PendingEditEntity)

    /**
     * Matches on editId only, with no workspace filter.
     */
    @Query("DELETE FROM pending_graph_edits WHERE editId = :editId")
    suspend fun deletePendingEdit(editId: String)

    /**
     * Both workspaceId and id must match. A wrong workspace deletes nothing and raises no error.
     */
    @Query("DELETE FROM cached_assets WHERE workspaceId = :workspaceId AND id = :id")
    suspend fun deleteAsset(workspaceId: String, id: String)

    @Query("DELETE FROM cached_cables WHERE workspaceId = :workspaceId AND id = :id")
    suspend fun deleteCable(workspaceId: String, id: String)

    @Query("DELETE FROM cached_connections WHERE workspaceId = :workspaceId AND id = :id")
    suspend fun deleteConnection(workspaceId: String, id: String)
}
