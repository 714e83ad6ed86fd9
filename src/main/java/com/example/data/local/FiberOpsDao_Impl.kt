/*
 * Keeps a local SQLite cache of workspace records (assets, cables, connections, subscribers and
 * status snapshots) plus a queue of pending edits, all through Room. Writes go through one insert
 * adapter per table, built once in init; each adapter pairs an INSERT OR REPLACE statement with a
 * bind function that maps entity fields to numbered parameters, and the upsert methods run it
 * inside a write transaction. Reads come in two shapes: the observe methods return Flows that
 * re-run a workspace-filtered SELECT whenever their table changes, and getPendingEditsOnce runs
 * the same pending-edit query a single time. Each read and delete method prepares its statement,
 * binds arguments, steps through the result, and closes the statement in a finally block.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FiberOpsDao on top of the RoomDatabase passed in. Its only state is that database and
 * six insert adapters, all set in init and never reassigned, so methods can be called in any order
 * once the object exists.
 */
public class FiberOpsDao_Impl(
  __db: RoomDatabase,
) : FiberOpsDao {
  /**
   * The database behind every transaction, connection and invalidation-tracked Flow in this class.
   * It is assigned in init from the constructor parameter of the same name, which the field
   * shadows.
   */
  private val __db: RoomDatabase

  /**
   * Writes rows to cached_assets. upsertAssets and upsertAsset both use it, so the SQL text and
   * the binding order live in one place.
   */
  private val __insertAdapterOfCachedAssetEntity: EntityInsertAdapter<CachedAssetEntity>

  /**
   * Writes rows to cached_cables for upsertCables and upsertCable.
   */
  private val __insertAdapterOfCachedCableEntity: EntityInsertAdapter<CachedCableEntity>

  /**
   * Writes rows to cached_connections for upsertConnections and upsertConnection.
   */
  private val __insertAdapterOfCachedConnectionEntity: EntityInsertAdapter<CachedConnectionEntity>

  /**
   * Writes rows to cached_subscribers for upsertSubscribers and upsertSubscriber.
   */
  private val __insertAdapterOfCachedSubscriberEntity: EntityInsertAdapter<CachedSubscriberEntity>

  /**
   * Writes rows to cached_snapshots for upsertSnapshots and upsertSnapshot.
   */
  private val __insertAdapterOfCachedSnapshotEntity: EntityInsertAdapter<CachedSnapshotEntity>

  /**
   * Writes rows to pending_edits; upsertPendingEdit is its only user.
   */
  private val __insertAdapterOfPendingEditEntity: EntityInsertAdapter<PendingEditEntity>
  /**
   * Stores the database and builds all six adapters up front. No adapter touches the database
   * until insert is called with a connection, so the order of the assignments here does not
   * matter.
   */
  init {
    this.__db = __db
    // Maps one CachedAssetEntity onto the 23 parameters of the asset insert.
    this.__insertAdapterOfCachedAssetEntity = object : EntityInsertAdapter<CachedAssetEntity>() {
      // INSERT OR REPLACE makes this an upsert. If the new row collides with an existing one on
      // the table's primary key or a unique constraint, SQLite deletes the old row and inserts
      // this one, so every column is overwritten, including version and syncState. The
      // placeholders are filled in the order the columns are listed.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_assets` (`id`,`workspaceId`,`name`,`assetType`,`popId`,`vendor`,`model`,`firmware`,`managementAddress`,`managementPort`,`connectionMethod`,`serialNumber`,`onuSnmpIndex`,`splitterRatio`,`portCount`,`latitude`,`longitude`,`diagramX`,`diagramY`,`notes`,`version`,`syncState`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column list in createQuery exactly. If a
      // column is added or moved, change both together; otherwise values of a compatible type can
      // land in the wrong column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: CachedAssetEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.assetType)
        statement.bindText(5, entity.popId)
        // Each nullable field is read once into a local, so the null check and the bind see the
        // same value. Null becomes SQL NULL through bindNull; any other value gets the typed bind.
        val _tmpVendor: String? = entity.vendor
        if (_tmpVendor == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVendor)
        }
        val _tmpModel: String? = entity.model
        if (_tmpModel == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpModel)
        }
        val _tmpFirmware: String? = entity.firmware
        if (_tmpFirmware == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFirmware)
        }
        val _tmpManagementAddress: String? = entity.managementAddress
        if (_tmpManagementAddress == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpManagementAddress)
        }
        // managementPort is a nullable Long, so a missing port is stored as NULL rather than 0.
        // observeAssets reads NULL back as null, which keeps "no port" apart from port 0.
        val _tmpManagementPort: Long? = entity.managementPort
        if (_tmpManagementPort == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpManagementPort)
        }
        statement.bindText(11, entity.connectionMethod)
        val _tmpSerialNumber: String? = entity.serialNumber
        if (_tmpSerialNumber == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSerialNumber)
        }
        val _tmpOnuSnmpIndex: String? = entity.onuSnmpIndex
        if (_tmpOnuSnmpIndex == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpOnuSnmpIndex)
        }
        val _tmpSplitterRatio: String? = entity.splitterRatio
        if (_tmpSplitterRatio == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSplitterRatio)
        }
        // portCount, the coordinates and the diagram positions are non-null and bound directly.
        // Latitude 0.0 and longitude 0.0 are stored as real values and are read back as numbers,
        // not as absence.
        statement.bindLong(15, entity.portCount)
        statement.bindDouble(16, entity.latitude)
        statement.bindDouble(17, entity.longitude)
        statement.bindDouble(18, entity.diagramX)
        statement.bindDouble(19, entity.diagramY)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpNotes)
        }
        // version, syncState and updatedAtMs come straight from the entity on every upsert.
        // Nothing here increments or compares versions, so whatever the caller passes is what the
        // row holds afterwards.
        statement.bindLong(21, entity.version)
        statement.bindText(22, entity.syncState)
        statement.bindLong(23, entity.updatedAtMs)
      }
    }
    // Cable rows have no nullable fields, so all 13 parameters are bound directly, with no
    // bindNull branches.
    this.__insertAdapterOfCachedCableEntity = object : EntityInsertAdapter<CachedCableEntity>() {
      // Same upsert rule as the asset insert: a conflicting cable row is replaced whole, with the
      // 13 values in the listed column order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_cables` (`id`,`workspaceId`,`name`,`popId`,`cableType`,`coreCount`,`fromAssetId`,`toAssetId`,`waypointsEncoded`,`lengthMeters`,`version`,`syncState`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedCableEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.popId)
        statement.bindText(5, entity.cableType)
        statement.bindLong(6, entity.coreCount)
        statement.bindText(7, entity.fromAssetId)
        statement.bindText(8, entity.toAssetId)
        statement.bindText(9, entity.waypointsEncoded)
        // lengthMeters is bound as a whole-number Long, so the entity already holds whole meters
        // when it reaches this call.
        statement.bindLong(10, entity.lengthMeters)
        statement.bindLong(11, entity.version)
        statement.bindText(12, entity.syncState)
        statement.bindLong(13, entity.updatedAtMs)
      }
    }
    // Maps a CachedConnectionEntity onto 15 parameters. cableId, fiberColor and spliceLossDb are
    // its only nullable fields, and only they can be stored as NULL.
    this.__insertAdapterOfCachedConnectionEntity = object :
        EntityInsertAdapter<CachedConnectionEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_connections` (`id`,`workspaceId`,`popId`,`fromAssetId`,`fromPort`,`toAssetId`,`toPort`,`cableId`,`fiberCoreNumber`,`fiberColor`,`connectionType`,`spliceLossDb`,`version`,`syncState`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedConnectionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.popId)
        statement.bindText(4, entity.fromAssetId)
        statement.bindText(5, entity.fromPort)
        statement.bindText(6, entity.toAssetId)
        statement.bindText(7, entity.toPort)
        // A null cableId is stored as NULL, so a connection row can exist without naming any
        // cable.
        val _tmpCableId: String? = entity.cableId
        if (_tmpCableId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCableId)
        }
        statement.bindLong(9, entity.fiberCoreNumber)
        val _tmpFiberColor: String? = entity.fiberColor
        if (_tmpFiberColor == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFiberColor)
        }
        statement.bindText(11, entity.connectionType)
        // spliceLossDb keeps NULL separate from 0.0. An absent loss value is therefore not read
        // back as zero loss.
        val _tmpSpliceLossDb: Double? = entity.spliceLossDb
        if (_tmpSpliceLossDb == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpSpliceLossDb)
        }
        statement.bindLong(13, entity.version)
        statement.bindText(14, entity.syncState)
        statement.bindLong(15, entity.updatedAtMs)
      }
    }
    // Maps a CachedSubscriberEntity onto 11 parameters. serviceLabel and planTier are the nullable
    // ones; customerRef, popId, onuAssetId and pppoeUsername are always bound as text.
    this.__insertAdapterOfCachedSubscriberEntity = object :
        EntityInsertAdapter<CachedSubscriberEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_subscribers` (`id`,`workspaceId`,`customerRef`,`serviceLabel`,`popId`,`onuAssetId`,`pppoeUsername`,`planTier`,`version`,`syncState`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedSubscriberEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.customerRef)
        val _tmpServiceLabel: String? = entity.serviceLabel
        if (_tmpServiceLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServiceLabel)
        }
        statement.bindText(5, entity.popId)
        statement.bindText(6, entity.onuAssetId)
        statement.bindText(7, entity.pppoeUsername)
        val _tmpPlanTier: String? = entity.planTier
        if (_tmpPlanTier == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPlanTier)
        }
        statement.bindLong(9, entity.version)
        statement.bindText(10, entity.syncState)
        statement.bindLong(11, entity.updatedAtMs)
      }
    }
    // Maps a CachedSnapshotEntity onto 11 parameters. Unlike the other cached tables, snapshot
    // rows carry no version or syncState, so an upsert simply replaces whatever the conflicting
    // row held.
    this.__insertAdapterOfCachedSnapshotEntity = object : EntityInsertAdapter<CachedSnapshotEntity>()
        {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_snapshots` (`targetId`,`workspaceId`,`targetType`,`sourceLabel`,`observedAtMs`,`reachable`,`onuOnline`,`pppoeOnline`,`rxPowerDbm`,`disconnectReason`,`summaryText`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedSnapshotEntity) {
        statement.bindText(1, entity.targetId)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.targetType)
        statement.bindText(4, entity.sourceLabel)
        statement.bindLong(5, entity.observedAtMs)
        // SQLite has no boolean type, so each of the three flags is stored as INTEGER 1 or 0.
        // observeSnapshots reads any nonzero value back as true, so true→1→true and false→0→false.
        val _tmp: Int = if (entity.reachable) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.onuOnline) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.pppoeOnline) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        // rxPowerDbm is a nullable Double. When there is no reading it is stored as NULL, never as
        // a placeholder number.
        val _tmpRxPowerDbm: Double? = entity.rxPowerDbm
        if (_tmpRxPowerDbm == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpRxPowerDbm)
        }
        val _tmpDisconnectReason: String? = entity.disconnectReason
        if (_tmpDisconnectReason == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDisconnectReason)
        }
        statement.bindText(11, entity.summaryText)
      }
    }
    // Maps a PendingEditEntity onto 13 parameters. Only the two remote-conflict fields are
    // nullable.
    this.__insertAdapterOfPendingEditEntity = object : EntityInsertAdapter<PendingEditEntity>() {
      // A replacing upsert also overwrites createdAtMs. Re-saving an edit with a newer timestamp
      // therefore moves it later in the createdAtMs ordering that observePendingEdits and
      // getPendingEditsOnce use.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_edits` (`editId`,`workspaceId`,`entityType`,`entityId`,`entityLabel`,`operation`,`payloadJson`,`localSummary`,`baseVersion`,`status`,`remoteConflictSummary`,`remoteConflictVersion`,`createdAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEditEntity) {
        statement.bindText(1, entity.editId)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.entityType)
        statement.bindText(4, entity.entityId)
        statement.bindText(5, entity.entityLabel)
        statement.bindText(6, entity.operation)
        statement.bindText(7, entity.payloadJson)
        statement.bindText(8, entity.localSummary)
        // baseVersion is stored exactly as given. This class never compares it with any cached
        // row's version.
        statement.bindLong(9, entity.baseVersion)
        statement.bindText(10, entity.status)
        // The two remote-conflict fields are bound independently, each as NULL when absent. One
        // can be set while the other stays NULL.
        val _tmpRemoteConflictSummary: String? = entity.remoteConflictSummary
        if (_tmpRemoteConflictSummary == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRemoteConflictSummary)
        }
        val _tmpRemoteConflictVersion: Long? = entity.remoteConflictVersion
        if (_tmpRemoteConflictVersion == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpRemoteConflictVersion)
        }
        statement.bindLong(13, entity.createdAtMs)
      }
    }
  }

  /**
   * Inserts the whole list inside one writable transaction (isReadOnly false, inTransaction true).
   * The adapter reuses its prepared statement for each item. If any insert throws, the transaction
   * is rolled back and no item from the list is kept. An empty list changes nothing.
   */
  public override suspend fun upsertAssets(items: List<CachedAssetEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedAssetEntity.insert(_connection, items)
  }

  /**
   * Single-row form of upsertAssets with the same transaction settings and replace-on-conflict
   * behaviour.
   */
  public override suspend fun upsertAsset(item: CachedAssetEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCachedAssetEntity.insert(_connection, item)
  }

  /**
   * Writes the list of cables in one write transaction, so all of them are stored or none are.
   */
  public override suspend fun upsertCables(items: List<CachedCableEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedCableEntity.insert(_connection, items)
  }

  /**
   * Single-cable upsert; a conflicting row is replaced entirely.
   */
  public override suspend fun upsertCable(item: CachedCableEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCachedCableEntity.insert(_connection, item)
  }

  /**
   * Writes the list of connections in one write transaction, so all of them are stored or none
   * are.
   */
  public override suspend fun upsertConnections(items: List<CachedConnectionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedConnectionEntity.insert(_connection, items)
  }

  /**
   * Single-connection upsert with the same replace semantics as the list form.
   */
  public override suspend fun upsertConnection(item: CachedConnectionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedConnectionEntity.insert(_connection, item)
  }

  /**
   * Writes the list of subscribers in one write transaction, so all of them are stored or none
   * are.
   */
  public override suspend fun upsertSubscribers(items: List<CachedSubscriberEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSubscriberEntity.insert(_connection, items)
  }

  /**
   * Single-subscriber upsert.
   */
  public override suspend fun upsertSubscriber(item: CachedSubscriberEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSubscriberEntity.insert(_connection, item)
  }

  /**
   * Writes the list of snapshots in one write transaction, so all of them are stored or none are.
   */
  public override suspend fun upsertSnapshots(items: List<CachedSnapshotEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSnapshotEntity.insert(_connection, items)
  }

  /**
   * Single-snapshot upsert; a conflicting snapshot is fully replaced, flags included.
   */
  public override suspend fun upsertSnapshot(item: CachedSnapshotEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSnapshotEntity.insert(_connection, item)
  }

  /**
   * Queues or replaces one pending edit in its own write transaction. Once the write commits,
   * active observePendingEdits collectors re-run their query.
   */
  public override suspend fun upsertPendingEdit(edit: PendingEditEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingEditEntity.insert(_connection, edit)
  }

  /**
   * Returns a cold Flow. The query runs when the Flow is collected and again each time Room's
   * invalidation tracker reports a write to cached_assets, and each run emits a fresh list. The
   * tracker watches the whole table, so a write for a different workspace also triggers a re-run,
   * which can emit a list equal to the previous one.
   */
  public override fun observeAssets(workspaceId: String): Flow<List<CachedAssetEntity>> {
    // ORDER BY name ASC follows the column's collation. Under SQLite's default BINARY collation,
    // comparison is bytewise, so "Zeta" sorts before "alpha" unless the table declares a different
    // collation.
    val _sql: String = "SELECT * FROM cached_assets WHERE workspaceId = ? ORDER BY name ASC"
    // The false argument runs each query outside an explicit transaction. The array names the only
    // table whose changes re-trigger the query.
    return createFlow(__db, false, arrayOf("cached_assets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has a single placeholder, so workspaceId is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        // Column positions are looked up by name on the prepared statement, so they do not depend
        // on the order SELECT * returns. A missing column throws instead of reading the wrong
        // slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt, "assetType")
        val _columnIndexOfPopId: Int = getColumnIndexOrThrow(_stmt, "popId")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfFirmware: Int = getColumnIndexOrThrow(_stmt, "firmware")
        val _columnIndexOfManagementAddress: Int = getColumnIndexOrThrow(_stmt, "managementAddress")
        val _columnIndexOfManagementPort: Int = getColumnIndexOrThrow(_stmt, "managementPort")
        val _columnIndexOfConnectionMethod: Int = getColumnIndexOrThrow(_stmt, "connectionMethod")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfOnuSnmpIndex: Int = getColumnIndexOrThrow(_stmt, "onuSnmpIndex")
        val _columnIndexOfSplitterRatio: Int = getColumnIndexOrThrow(_stmt, "splitterRatio")
        val _columnIndexOfPortCount: Int = getColumnIndexOrThrow(_stmt, "portCount")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfDiagramX: Int = getColumnIndexOrThrow(_stmt, "diagramX")
        val _columnIndexOfDiagramY: Int = getColumnIndexOrThrow(_stmt, "diagramY")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        // The list starts empty. A workspace with no assets therefore emits an empty list rather
        // than emitting nothing.
        val _result: MutableList<CachedAssetEntity> = mutableListOf()
        // step() returns true while a row is available and false once the result set is used up,
        // which ends the loop.
        while (_stmt.step()) {
          val _item: CachedAssetEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAssetType: String
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
          val _tmpPopId: String
          _tmpPopId = _stmt.getText(_columnIndexOfPopId)
          // Each nullable column is checked with isNull before it is read, so SQL NULL comes back
          // as Kotlin null, mirroring the bindNull branches in the insert adapter.
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpFirmware: String?
          if (_stmt.isNull(_columnIndexOfFirmware)) {
            _tmpFirmware = null
          } else {
            _tmpFirmware = _stmt.getText(_columnIndexOfFirmware)
          }
          val _tmpManagementAddress: String?
          if (_stmt.isNull(_columnIndexOfManagementAddress)) {
            _tmpManagementAddress = null
          } else {
            _tmpManagementAddress = _stmt.getText(_columnIndexOfManagementAddress)
          }
          val _tmpManagementPort: Long?
          if (_stmt.isNull(_columnIndexOfManagementPort)) {
            _tmpManagementPort = null
          } else {
            _tmpManagementPort = _stmt.getLong(_columnIndexOfManagementPort)
          }
          val _tmpConnectionMethod: String
          _tmpConnectionMethod = _stmt.getText(_columnIndexOfConnectionMethod)
          val _tmpSerialNumber: String?
          if (_stmt.isNull(_columnIndexOfSerialNumber)) {
            _tmpSerialNumber = null
          } else {
            _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          }
          val _tmpOnuSnmpIndex: String?
          if (_stmt.isNull(_columnIndexOfOnuSnmpIndex)) {
            _tmpOnuSnmpIndex = null
          } else {
            _tmpOnuSnmpIndex = _stmt.getText(_columnIndexOfOnuSnmpIndex)
          }
          val _tmpSplitterRatio: String?
          if (_stmt.isNull(_columnIndexOfSplitterRatio)) {
            _tmpSplitterRatio = null
          } else {
            _tmpSplitterRatio = _stmt.getText(_columnIndexOfSplitterRatio)
          }
          val _tmpPortCount: Long
          _tmpPortCount = _stmt.getLong(_columnIndexOfPortCount)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpDiagramX: Double
          _tmpDiagramX = _stmt.getDouble(_columnIndexOfDiagramX)
          val _tmpDiagramY: Double
          _tmpDiagramY = _stmt.getDouble(_columnIndexOfDiagramY)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // The constructor arguments are positional, so their order must match the
          // CachedAssetEntity constructor parameters and not the SQL column order.
          _item =
              CachedAssetEntity(_tmpId,_tmpWorkspaceId,_tmpName,_tmpAssetType,_tmpPopId,_tmpVendor,_tmpModel,_tmpFirmware,_tmpManagementAddress,_tmpManagementPort,_tmpConnectionMethod,_tmpSerialNumber,_tmpOnuSnmpIndex,_tmpSplitterRatio,_tmpPortCount,_tmpLatitude,_tmpLongitude,_tmpDiagramX,_tmpDiagramY,_tmpNotes,_tmpVersion,_tmpSyncState,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        // The list is the lambda's result and becomes this run's emission.
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or a read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Works like observeAssets, but for cached_cables: a cold Flow re-run on any write to that
   * table.
   */
  public override fun observeCables(workspaceId: String): Flow<List<CachedCableEntity>> {
    // Cables are ordered by name, under the same collation rule as assets.
    val _sql: String = "SELECT * FROM cached_cables WHERE workspaceId = ? ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("cached_cables")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPopId: Int = getColumnIndexOrThrow(_stmt, "popId")
        val _columnIndexOfCableType: Int = getColumnIndexOrThrow(_stmt, "cableType")
        val _columnIndexOfCoreCount: Int = getColumnIndexOrThrow(_stmt, "coreCount")
        val _columnIndexOfFromAssetId: Int = getColumnIndexOrThrow(_stmt, "fromAssetId")
        val _columnIndexOfToAssetId: Int = getColumnIndexOrThrow(_stmt, "toAssetId")
        val _columnIndexOfWaypointsEncoded: Int = getColumnIndexOrThrow(_stmt, "waypointsEncoded")
        val _columnIndexOfLengthMeters: Int = getColumnIndexOrThrow(_stmt, "lengthMeters")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<CachedCableEntity> = mutableListOf()
        // No cable column is nullable, so every value is read directly, with no isNull checks.
        while (_stmt.step()) {
          val _item: CachedCableEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPopId: String
          _tmpPopId = _stmt.getText(_columnIndexOfPopId)
          val _tmpCableType: String
          _tmpCableType = _stmt.getText(_columnIndexOfCableType)
          val _tmpCoreCount: Long
          _tmpCoreCount = _stmt.getLong(_columnIndexOfCoreCount)
          val _tmpFromAssetId: String
          _tmpFromAssetId = _stmt.getText(_columnIndexOfFromAssetId)
          val _tmpToAssetId: String
          _tmpToAssetId = _stmt.getText(_columnIndexOfToAssetId)
          val _tmpWaypointsEncoded: String
          _tmpWaypointsEncoded = _stmt.getText(_columnIndexOfWaypointsEncoded)
          val _tmpLengthMeters: Long
          _tmpLengthMeters = _stmt.getLong(_columnIndexOfLengthMeters)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              CachedCableEntity(_tmpId,_tmpWorkspaceId,_tmpName,_tmpPopId,_tmpCableType,_tmpCoreCount,_tmpFromAssetId,_tmpToAssetId,_tmpWaypointsEncoded,_tmpLengthMeters,_tmpVersion,_tmpSyncState,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the connections for one workspace and re-runs on any write to cached_connections.
   */
  public override fun observeConnections(workspaceId: String): Flow<List<CachedConnectionEntity>> {
    // There is no ORDER BY, so row order is whatever SQLite produces and can differ between runs;
    // callers that need a stable order must sort the list themselves.
    val _sql: String = "SELECT * FROM cached_connections WHERE workspaceId = ?"
    return createFlow(__db, false, arrayOf("cached_connections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfPopId: Int = getColumnIndexOrThrow(_stmt, "popId")
        val _columnIndexOfFromAssetId: Int = getColumnIndexOrThrow(_stmt, "fromAssetId")
        val _columnIndexOfFromPort: Int = getColumnIndexOrThrow(_stmt, "fromPort")
        val _columnIndexOfToAssetId: Int = getColumnIndexOrThrow(_stmt, "toAssetId")
        val _columnIndexOfToPort: Int = getColumnIndexOrThrow(_stmt, "toPort")
        val _columnIndexOfCableId: Int = getColumnIndexOrThrow(_stmt, "cableId")
        val _columnIndexOfFiberCoreNumber: Int = getColumnIndexOrThrow(_stmt, "fiberCoreNumber")
        val _columnIndexOfFiberColor: Int = getColumnIndexOrThrow(_stmt, "fiberColor")
        val _columnIndexOfConnectionType: Int = getColumnIndexOrThrow(_stmt, "connectionType")
        val _columnIndexOfSpliceLossDb: Int = getColumnIndexOrThrow(_stmt, "spliceLossDb")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<CachedConnectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedConnectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpPopId: String
          _tmpPopId = _stmt.getText(_columnIndexOfPopId)
          val _tmpFromAssetId: String
          _tmpFromAssetId = _stmt.getText(_columnIndexOfFromAssetId)
          val _tmpFromPort: String
          _tmpFromPort = _stmt.getText(_columnIndexOfFromPort)
          val _tmpToAssetId: String
          _tmpToAssetId = _stmt.getText(_columnIndexOfToAssetId)
          val _tmpToPort: String
          _tmpToPort = _stmt.getText(_columnIndexOfToPort)
          val _tmpCableId: String?
          if (_stmt.isNull(_columnIndexOfCableId)) {
            _tmpCableId = null
          } else {
            _tmpCableId = _stmt.getText(_columnIndexOfCableId)
          }
          val _tmpFiberCoreNumber: Long
          _tmpFiberCoreNumber = _stmt.getLong(_columnIndexOfFiberCoreNumber)
          val _tmpFiberColor: String?
          if (_stmt.isNull(_columnIndexOfFiberColor)) {
            _tmpFiberColor = null
          } else {
            _tmpFiberColor = _stmt.getText(_columnIndexOfFiberColor)
          }
          val _tmpConnectionType: String
          _tmpConnectionType = _stmt.getText(_columnIndexOfConnectionType)
          val _tmpSpliceLossDb: Double?
          if (_stmt.isNull(_columnIndexOfSpliceLossDb)) {
            _tmpSpliceLossDb = null
          } else {
            _tmpSpliceLossDb = _stmt.getDouble(_columnIndexOfSpliceLossDb)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              CachedConnectionEntity(_tmpId,_tmpWorkspaceId,_tmpPopId,_tmpFromAssetId,_tmpFromPort,_tmpToAssetId,_tmpToPort,_tmpCableId,_tmpFiberCoreNumber,_tmpFiberColor,_tmpConnectionType,_tmpSpliceLossDb,_tmpVersion,_tmpSyncState,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the subscribers for one workspace and re-runs on any write to cached_subscribers.
   */
  public override fun observeSubscribers(workspaceId: String): Flow<List<CachedSubscriberEntity>> {
    // Sorted by customerRef rather than by name, because subscriber rows have no name column.
    val _sql: String = "SELECT * FROM cached_subscribers WHERE workspaceId = ? ORDER BY customerRef ASC"
    return createFlow(__db, false, arrayOf("cached_subscribers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfCustomerRef: Int = getColumnIndexOrThrow(_stmt, "customerRef")
        val _columnIndexOfServiceLabel: Int = getColumnIndexOrThrow(_stmt, "serviceLabel")
        val _columnIndexOfPopId: Int = getColumnIndexOrThrow(_stmt, "popId")
        val _columnIndexOfOnuAssetId: Int = getColumnIndexOrThrow(_stmt, "onuAssetId")
        val _columnIndexOfPppoeUsername: Int = getColumnIndexOrThrow(_stmt, "pppoeUsername")
        val _columnIndexOfPlanTier: Int = getColumnIndexOrThrow(_stmt, "planTier")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<CachedSubscriberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedSubscriberEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpCustomerRef: String
          _tmpCustomerRef = _stmt.getText(_columnIndexOfCustomerRef)
          val _tmpServiceLabel: String?
          if (_stmt.isNull(_columnIndexOfServiceLabel)) {
            _tmpServiceLabel = null
          } else {
            _tmpServiceLabel = _stmt.getText(_columnIndexOfServiceLabel)
          }
          val _tmpPopId: String
          _tmpPopId = _stmt.getText(_columnIndexOfPopId)
          val _tmpOnuAssetId: String
          _tmpOnuAssetId = _stmt.getText(_columnIndexOfOnuAssetId)
          val _tmpPppoeUsername: String
          _tmpPppoeUsername = _stmt.getText(_columnIndexOfPppoeUsername)
          val _tmpPlanTier: String?
          if (_stmt.isNull(_columnIndexOfPlanTier)) {
            _tmpPlanTier = null
          } else {
            _tmpPlanTier = _stmt.getText(_columnIndexOfPlanTier)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              CachedSubscriberEntity(_tmpId,_tmpWorkspaceId,_tmpCustomerRef,_tmpServiceLabel,_tmpPopId,_tmpOnuAssetId,_tmpPppoeUsername,_tmpPlanTier,_tmpVersion,_tmpSyncState,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the snapshots for one workspace and re-runs on any write to cached_snapshots.
   */
  public override fun observeSnapshots(workspaceId: String): Flow<List<CachedSnapshotEntity>> {
    // There is no ORDER BY here either, so callers must not rely on the list order.
    val _sql: String = "SELECT * FROM cached_snapshots WHERE workspaceId = ?"
    return createFlow(__db, false, arrayOf("cached_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfObservedAtMs: Int = getColumnIndexOrThrow(_stmt, "observedAtMs")
        val _columnIndexOfReachable: Int = getColumnIndexOrThrow(_stmt, "reachable")
        val _columnIndexOfOnuOnline: Int = getColumnIndexOrThrow(_stmt, "onuOnline")
        val _columnIndexOfPppoeOnline: Int = getColumnIndexOrThrow(_stmt, "pppoeOnline")
        val _columnIndexOfRxPowerDbm: Int = getColumnIndexOrThrow(_stmt, "rxPowerDbm")
        val _columnIndexOfDisconnectReason: Int = getColumnIndexOrThrow(_stmt, "disconnectReason")
        val _columnIndexOfSummaryText: Int = getColumnIndexOrThrow(_stmt, "summaryText")
        val _result: MutableList<CachedSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedSnapshotEntity
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpObservedAtMs: Long
          _tmpObservedAtMs = _stmt.getLong(_columnIndexOfObservedAtMs)
          // Each flag is read as a Long, converted to Int and compared with 0. A stored 1 gives
          // true and a stored 0 gives false, reversing the 1/0 encoding in the snapshot insert.
          val _tmpReachable: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReachable).toInt()
          _tmpReachable = _tmp != 0
          val _tmpOnuOnline: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfOnuOnline).toInt()
          _tmpOnuOnline = _tmp_1 != 0
          val _tmpPppoeOnline: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPppoeOnline).toInt()
          _tmpPppoeOnline = _tmp_2 != 0
          // A NULL rxPowerDbm comes back as null, so "no reading" stays distinct from 0.0 dBm.
          val _tmpRxPowerDbm: Double?
          if (_stmt.isNull(_columnIndexOfRxPowerDbm)) {
            _tmpRxPowerDbm = null
          } else {
            _tmpRxPowerDbm = _stmt.getDouble(_columnIndexOfRxPowerDbm)
          }
          val _tmpDisconnectReason: String?
          if (_stmt.isNull(_columnIndexOfDisconnectReason)) {
            _tmpDisconnectReason = null
          } else {
            _tmpDisconnectReason = _stmt.getText(_columnIndexOfDisconnectReason)
          }
          val _tmpSummaryText: String
          _tmpSummaryText = _stmt.getText(_columnIndexOfSummaryText)
          _item =
              CachedSnapshotEntity(_tmpTargetId,_tmpWorkspaceId,_tmpTargetType,_tmpSourceLabel,_tmpObservedAtMs,_tmpReachable,_tmpOnuOnline,_tmpPppoeOnline,_tmpRxPowerDbm,_tmpDisconnectReason,_tmpSummaryText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one workspace's pending edits, oldest first by createdAtMs, and re-runs on any write to
   * pending_edits. Edits with equal createdAtMs have no defined order relative to each other.
   */
  public override fun observePendingEdits(workspaceId: String): Flow<List<PendingEditEntity>> {
    val _sql: String = "SELECT * FROM pending_edits WHERE workspaceId = ? ORDER BY createdAtMs ASC"
    return createFlow(__db, false, arrayOf("pending_edits")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        // These are the same name-based lookups as in getPendingEditsOnce. The two methods map
        // rows identically, so a column change must be made in both.
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfEntityLabel: Int = getColumnIndexOrThrow(_stmt, "entityLabel")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfLocalSummary: Int = getColumnIndexOrThrow(_stmt, "localSummary")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "baseVersion")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRemoteConflictSummary: Int = getColumnIndexOrThrow(_stmt,
            "remoteConflictSummary")
        val _columnIndexOfRemoteConflictVersion: Int = getColumnIndexOrThrow(_stmt,
            "remoteConflictVersion")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<PendingEditEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingEditEntity
          val _tmpEditId: String
          _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpEntityLabel: String
          _tmpEntityLabel = _stmt.getText(_columnIndexOfEntityLabel)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpLocalSummary: String
          _tmpLocalSummary = _stmt.getText(_columnIndexOfLocalSummary)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Both remote-conflict columns are read with isNull checks and can be null independently
          // of each other.
          val _tmpRemoteConflictSummary: String?
          if (_stmt.isNull(_columnIndexOfRemoteConflictSummary)) {
            _tmpRemoteConflictSummary = null
          } else {
            _tmpRemoteConflictSummary = _stmt.getText(_columnIndexOfRemoteConflictSummary)
          }
          val _tmpRemoteConflictVersion: Long?
          if (_stmt.isNull(_columnIndexOfRemoteConflictVersion)) {
            _tmpRemoteConflictVersion = null
          } else {
            _tmpRemoteConflictVersion = _stmt.getLong(_columnIndexOfRemoteConflictVersion)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item =
              PendingEditEntity(_tmpEditId,_tmpWorkspaceId,_tmpEntityType,_tmpEntityId,_tmpEntityLabel,_tmpOperation,_tmpPayloadJson,_tmpLocalSummary,_tmpBaseVersion,_tmpStatus,_tmpRemoteConflictSummary,_tmpRemoteConflictVersion,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and row mapping as observePendingEdits, but only once. With isReadOnly
   * true and inTransaction false, it reads on a read connection and returns a list fixed at that
   * moment; edits written after it returns are not in that list.
   */
  public override suspend fun getPendingEditsOnce(workspaceId: String): List<PendingEditEntity> {
    val _sql: String = "SELECT * FROM pending_edits WHERE workspaceId = ? ORDER BY createdAtMs ASC"
    // This is a suspend call rather than a Flow, so nothing keeps watching the table after the
    // list is returned.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workspaceId)
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfEntityLabel: Int = getColumnIndexOrThrow(_stmt, "entityLabel")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfLocalSummary: Int = getColumnIndexOrThrow(_stmt, "localSummary")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "baseVersion")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRemoteConflictSummary: Int = getColumnIndexOrThrow(_stmt,
            "remoteConflictSummary")
        val _columnIndexOfRemoteConflictVersion: Int = getColumnIndexOrThrow(_stmt,
            "remoteConflictVersion")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<PendingEditEntity> = mutableListOf()
        // An empty queue for the workspace yields an empty list, never null.
        while (_stmt.step()) {
          val _item: PendingEditEntity
          val _tmpEditId: String
          _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpEntityLabel: String
          _tmpEntityLabel = _stmt.getText(_columnIndexOfEntityLabel)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpLocalSummary: String
          _tmpLocalSummary = _stmt.getText(_columnIndexOfLocalSummary)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRemoteConflictSummary: String?
          if (_stmt.isNull(_columnIndexOfRemoteConflictSummary)) {
            _tmpRemoteConflictSummary = null
          } else {
            _tmpRemoteConflictSummary = _stmt.getText(_columnIndexOfRemoteConflictSummary)
          }
          val _tmpRemoteConflictVersion: Long?
          if (_stmt.isNull(_columnIndexOfRemoteConflictVersion)) {
            _tmpRemoteConflictVersion = null
          } else {
            _tmpRemoteConflictVersion = _stmt.getLong(_columnIndexOfRemoteConflictVersion)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item =
              PendingEditEntity(_tmpEditId,_tmpWorkspaceId,_tmpEntityType,_tmpEntityId,_tmpEntityLabel,_tmpOperation,_tmpPayloadJson,_tmpLocalSummary,_tmpBaseVersion,_tmpStatus,_tmpRemoteConflictSummary,_tmpRemoteConflictVersion,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row whose workspaceId and id both match, inside a write transaction like the
   * upserts. If no row matches, the statement still succeeds and nothing changes.
   */
  public override suspend fun deleteAsset(workspaceId: String, id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM cached_assets WHERE workspaceId = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, workspaceId)
      // The second placeholder takes id; the bind indexes follow the order of the ? marks in the
      // SQL.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // A DELETE returns no rows, so one step() runs it to completion and its Boolean result is
      // not needed.
      _stmt.step()
    } finally {
      // The statement is closed whether or not the delete throws.
      _stmt.close()
    }
  }

  /**
   * Same pattern as deleteAsset, for cached_cables. Both workspaceId and id must match, so an id
   * from another workspace deletes nothing.
   */
  public override suspend fun deleteCable(workspaceId: String, id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM cached_cables WHERE workspaceId = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, workspaceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same pattern as deleteAsset, for cached_connections. When a row is removed, active
   * observeConnections collectors re-run.
   */
  public override suspend fun deleteConnection(workspaceId: String, id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM cached_connections WHERE workspaceId = ? AND id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, workspaceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the other deletes, this one filters on editId alone, with no workspaceId condition. It
   * removes the matching edit whichever workspace it belongs to.
   */
  public override suspend fun deletePendingEdit(editId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_edits WHERE editId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, editId)
      // Deleting an editId that is not in the table is a no-op, so calling this twice for the same
      // edit does no harm.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room asks the DAO for the type-converter classes it needs. The list is empty because every
   * field here maps directly to a text, integer or real bind, with booleans converted inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
