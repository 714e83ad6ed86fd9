/*
 * Backs the local store of assets, cables, connections, subscribers, snapshots and pending edits
 * with a SQLite database at schema version 2, and hands out the single data-access object. When a
 * connection opens, the delegate from createOpenDelegate creates the six tables on a new file,
 * checks each table's columns against the expected layout, and starts change tracking. The same
 * six table names appear in the CREATE and DROP lists, the validation blocks, the invalidation
 * tracker and clearAllTables. A table added, renamed or removed must change in all of them, and a
 * column change must match in both its CREATE statement and its validation block.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class FiberOpsDatabase_Impl : FiberOpsDatabase() {
  /**
   * Holds the one DAO. Lazy means FiberOpsDao_Impl is built on the first dao() call rather than
   * when the database is constructed. Kotlin's default lazy is synchronized, so concurrent first
   * calls still produce a single instance that every caller shares.
   */
  private val _fiberOpsDao: Lazy<FiberOpsDao> = lazy {
    FiberOpsDao_Impl(this)
  }

  /**
   * Builds the callbacks used when a connection opens: table creation for a new database,
   * validation for an existing one, and hooks around migration and open. The delegate keeps no
   * state of its own; onOpen reaches back to this database for change tracking.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 2 is the schema version. The first hash string is the same value written into
    // room_master_table below, and opening compares the stored value with it, so this argument and
    // that INSERT must always change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "2ac99871383848cf695b37b0124e2dbf", "ff33504ecdd7b4cad97836180927b340") {
      // Runs when the database has to be created. IF NOT EXISTS turns each statement into a no-op
      // for a table that is already present, so existing rows are never replaced here.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every table has a single TEXT primary key and no foreign keys or indices, which is why
        // each validation block passes empty foreign-key and index sets. Columns declared without
        // NOT NULL, such as vendor or managementPort, are the ones validated with notNull false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_assets` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `name` TEXT NOT NULL, `assetType` TEXT NOT NULL, `popId` TEXT NOT NULL, `vendor` TEXT, `model` TEXT, `firmware` TEXT, `managementAddress` TEXT, `managementPort` INTEGER, `connectionMethod` TEXT NOT NULL, `serialNumber` TEXT, `onuSnmpIndex` TEXT, `splitterRatio` TEXT, `portCount` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `diagramX` REAL NOT NULL, `diagramY` REAL NOT NULL, `notes` TEXT, `version` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_cables` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `name` TEXT NOT NULL, `popId` TEXT NOT NULL, `cableType` TEXT NOT NULL, `coreCount` INTEGER NOT NULL, `fromAssetId` TEXT NOT NULL, `toAssetId` TEXT NOT NULL, `waypointsEncoded` TEXT NOT NULL, `lengthMeters` INTEGER NOT NULL, `version` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_connections` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `popId` TEXT NOT NULL, `fromAssetId` TEXT NOT NULL, `fromPort` TEXT NOT NULL, `toAssetId` TEXT NOT NULL, `toPort` TEXT NOT NULL, `cableId` TEXT, `fiberCoreNumber` INTEGER NOT NULL, `fiberColor` TEXT, `connectionType` TEXT NOT NULL, `spliceLossDb` REAL, `version` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_subscribers` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `customerRef` TEXT NOT NULL, `serviceLabel` TEXT, `popId` TEXT NOT NULL, `onuAssetId` TEXT NOT NULL, `pppoeUsername` TEXT NOT NULL, `planTier` TEXT, `version` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Unlike the other cached tables, snapshots are keyed by targetId, so the table holds at
        // most one row per target. It also has no version or syncState columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_snapshots` (`targetId` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `targetType` TEXT NOT NULL, `sourceLabel` TEXT NOT NULL, `observedAtMs` INTEGER NOT NULL, `reachable` INTEGER NOT NULL, `onuOnline` INTEGER NOT NULL, `pppoeOnline` INTEGER NOT NULL, `rxPowerDbm` REAL, `disconnectReason` TEXT, `summaryText` TEXT NOT NULL, PRIMARY KEY(`targetId`))")
        // Keyed by editId rather than entityId, so several edits for the same entity can exist
        // side by side; remoteConflictSummary and remoteConflictVersion are its only nullable
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_edits` (`editId` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `entityLabel` TEXT NOT NULL, `operation` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `localSummary` TEXT NOT NULL, `baseVersion` INTEGER NOT NULL, `status` TEXT NOT NULL, `remoteConflictSummary` TEXT, `remoteConflictVersion` INTEGER, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`editId`))")
        // Bookkeeping table that holds the schema identity; it is created here but is absent from
        // dropAllTables, the invalidation tracker and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id 42 together with INSERT OR REPLACE keeps exactly one identity row:
        // running the statement again replaces that row instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2ac99871383848cf695b37b0124e2dbf')")
      }

      // Drops the six data tables when the schema is rebuilt from scratch, which loses every row,
      // pending_edits included. room_master_table stays in place, and createAllTables then
      // overwrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_assets`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_cables`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_connections`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_subscribers`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_edits`")
      }

      // Left empty: no seed rows or extra statements run after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on this connection so the tracker built in
      // createInvalidationTracker can see writes to the six tables; without it, observers of those
      // tables would get no notifications.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration runs, so migration statements
      // that alter tables do not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work runs after a migration finishes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: cached_assets, cached_cables, cached_connections,
      // cached_subscribers, cached_snapshots, then pending_edits. It returns at the first
      // mismatch, so only the first bad table is reported and later tables are not read. Each
      // block builds the expected TableInfo, reads the live one with read, and compares the two
      // with equals.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Keyed by column name. The entries follow the order of the CREATE statement, but map
        // equality does not depend on insertion order.
        val _columnsCachedAssets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary-key position, default value
        // and origin. Here id is TEXT with notNull true and position 1, the first and only key
        // column; every other column passes 0, meaning it is not part of the key.
        _columnsCachedAssets.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("assetType", TableInfo.Column("assetType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("popId", TableInfo.Column("popId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("vendor", TableInfo.Column("vendor", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("model", TableInfo.Column("model", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("firmware", TableInfo.Column("firmware", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("managementAddress",
            TableInfo.Column("managementAddress", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // managementPort is the nullable INTEGER case: its CREATE clause omits NOT NULL, so
        // notNull is false here. Adding NOT NULL on only one side would make the comparison fail.
        _columnsCachedAssets.put("managementPort", TableInfo.Column("managementPort", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("connectionMethod", TableInfo.Column("connectionMethod", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("serialNumber", TableInfo.Column("serialNumber", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("onuSnmpIndex", TableInfo.Column("onuSnmpIndex", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("splitterRatio", TableInfo.Column("splitterRatio", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("portCount", TableInfo.Column("portCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("diagramX", TableInfo.Column("diagramX", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("diagramY", TableInfo.Column("diagramY", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedAssets.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty to mirror the CREATE statement, which declares no foreign keys or
        // indices.
        val _foreignKeysCachedAssets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedAssets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedAssets: TableInfo = TableInfo("cached_assets", _columnsCachedAssets,
            _foreignKeysCachedAssets, _indicesCachedAssets)
        // Reads the table's current columns, foreign keys and indices from the open connection. A
        // missing table yields an info with no columns, which cannot equal the expected one.
        val _existingCachedAssets: TableInfo = read(connection, "cached_assets")
        // Equality compares the table name, each column's type affinity, nullability and key
        // position, and the foreign-key set. Indices are compared when both sides have them.
        if (!_infoCachedAssets.equals(_existingCachedAssets)) {
          // A false result carries the table and entity names plus the expected and found layouts,
          // so the message shows where the two sides differ; the open fails instead of going on
          // with this table.
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_assets(com.example.data.local.CachedAssetEntity).
              | Expected:
              |""".trimMargin() + _infoCachedAssets + """
              |
              | Found:
              |""".trimMargin() + _existingCachedAssets)
        }
        // Same check for cached_cables: thirteen columns, id at key position 1, and every column
        // notNull true, because each column in its CREATE statement is NOT NULL.
        val _columnsCachedCables: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedCables.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("popId", TableInfo.Column("popId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("cableType", TableInfo.Column("cableType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("coreCount", TableInfo.Column("coreCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("fromAssetId", TableInfo.Column("fromAssetId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("toAssetId", TableInfo.Column("toAssetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("waypointsEncoded", TableInfo.Column("waypointsEncoded", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("lengthMeters", TableInfo.Column("lengthMeters", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedCables.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedCables: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedCables: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedCables: TableInfo = TableInfo("cached_cables", _columnsCachedCables,
            _foreignKeysCachedCables, _indicesCachedCables)
        val _existingCachedCables: TableInfo = read(connection, "cached_cables")
        if (!_infoCachedCables.equals(_existingCachedCables)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_cables(com.example.data.local.CachedCableEntity).
              | Expected:
              |""".trimMargin() + _infoCachedCables + """
              |
              | Found:
              |""".trimMargin() + _existingCachedCables)
        }
        // For cached_connections, cableId, fiberColor and spliceLossDb are the only columns
        // validated as nullable, matching the three columns that lack NOT NULL in its CREATE
        // statement.
        val _columnsCachedConnections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedConnections.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("popId", TableInfo.Column("popId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("fromAssetId", TableInfo.Column("fromAssetId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("fromPort", TableInfo.Column("fromPort", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("toAssetId", TableInfo.Column("toAssetId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("toPort", TableInfo.Column("toPort", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("cableId", TableInfo.Column("cableId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("fiberCoreNumber", TableInfo.Column("fiberCoreNumber",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("fiberColor", TableInfo.Column("fiberColor", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("connectionType", TableInfo.Column("connectionType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("spliceLossDb", TableInfo.Column("spliceLossDb", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedConnections.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedConnections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedConnections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedConnections: TableInfo = TableInfo("cached_connections",
            _columnsCachedConnections, _foreignKeysCachedConnections, _indicesCachedConnections)
        val _existingCachedConnections: TableInfo = read(connection, "cached_connections")
        if (!_infoCachedConnections.equals(_existingCachedConnections)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_connections(com.example.data.local.CachedConnectionEntity).
              | Expected:
              |""".trimMargin() + _infoCachedConnections + """
              |
              | Found:
              |""".trimMargin() + _existingCachedConnections)
        }
        // For cached_subscribers, serviceLabel and planTier are the nullable columns. onuAssetId
        // is plain NOT NULL TEXT with no foreign key to cached_assets, so the database does not
        // check that the asset exists.
        val _columnsCachedSubscribers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedSubscribers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("customerRef", TableInfo.Column("customerRef", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("serviceLabel", TableInfo.Column("serviceLabel", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("popId", TableInfo.Column("popId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("onuAssetId", TableInfo.Column("onuAssetId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("pppoeUsername", TableInfo.Column("pppoeUsername", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("planTier", TableInfo.Column("planTier", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSubscribers.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedSubscribers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedSubscribers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedSubscribers: TableInfo = TableInfo("cached_subscribers",
            _columnsCachedSubscribers, _foreignKeysCachedSubscribers, _indicesCachedSubscribers)
        val _existingCachedSubscribers: TableInfo = read(connection, "cached_subscribers")
        if (!_infoCachedSubscribers.equals(_existingCachedSubscribers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_subscribers(com.example.data.local.CachedSubscriberEntity).
              | Expected:
              |""".trimMargin() + _infoCachedSubscribers + """
              |
              | Found:
              |""".trimMargin() + _existingCachedSubscribers)
        }
        // cached_snapshots puts key position 1 on targetId. reachable, onuOnline and pppoeOnline
        // are checked as INTEGER NOT NULL, while rxPowerDbm and disconnectReason are nullable.
        val _columnsCachedSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedSnapshots.put("targetId", TableInfo.Column("targetId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("targetType", TableInfo.Column("targetType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("sourceLabel", TableInfo.Column("sourceLabel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("observedAtMs", TableInfo.Column("observedAtMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("reachable", TableInfo.Column("reachable", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("onuOnline", TableInfo.Column("onuOnline", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("pppoeOnline", TableInfo.Column("pppoeOnline", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("rxPowerDbm", TableInfo.Column("rxPowerDbm", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("disconnectReason", TableInfo.Column("disconnectReason", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSnapshots.put("summaryText", TableInfo.Column("summaryText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedSnapshots: TableInfo = TableInfo("cached_snapshots", _columnsCachedSnapshots,
            _foreignKeysCachedSnapshots, _indicesCachedSnapshots)
        val _existingCachedSnapshots: TableInfo = read(connection, "cached_snapshots")
        if (!_infoCachedSnapshots.equals(_existingCachedSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_snapshots(com.example.data.local.CachedSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoCachedSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingCachedSnapshots)
        }
        // pending_edits is checked last. Its key is editId, and remoteConflictSummary and
        // remoteConflictVersion are the only columns validated with notNull false.
        val _columnsPendingEdits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingEdits.put("editId", TableInfo.Column("editId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("entityLabel", TableInfo.Column("entityLabel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("localSummary", TableInfo.Column("localSummary", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("baseVersion", TableInfo.Column("baseVersion", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("remoteConflictSummary", TableInfo.Column("remoteConflictSummary",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("remoteConflictVersion", TableInfo.Column("remoteConflictVersion",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEdits.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingEdits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingEdits: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingEdits: TableInfo = TableInfo("pending_edits", _columnsPendingEdits,
            _foreignKeysPendingEdits, _indicesPendingEdits)
        val _existingPendingEdits: TableInfo = read(connection, "pending_edits")
        if (!_infoPendingEdits.equals(_existingPendingEdits)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_edits(com.example.data.local.PendingEditEntity).
              | Expected:
              |""".trimMargin() + _infoPendingEdits + """
              |
              | Found:
              |""".trimMargin() + _existingPendingEdits)
        }
        // Reached only when all six tables matched; a true result with a null message means the
        // schema is accepted.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches the same six tables. The shadow-table and view maps stay empty because
   * none of the CREATE statements defines a full-text table or a view.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // These names must match the CREATE statements; a table left out of this list could change
    // without notifying anyone observing it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_assets", "cached_cables",
        "cached_connections", "cached_subscribers", "cached_snapshots", "pending_edits")
  }

  /**
   * Deletes every row from the six tables but keeps the tables themselves and room_master_table.
   * The false argument states that the schema has no foreign keys, so clearing needs no
   * foreign-key handling.
   */
  public override fun clearAllTables() {
    super.performClear(false, "cached_assets", "cached_cables", "cached_connections",
        "cached_subscribers", "cached_snapshots", "pending_edits")
  }

  /**
   * Maps the DAO's class to the type converters it needs, so the database can supply them; the
   * list itself comes from FiberOpsDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FiberOpsDao::class, FiberOpsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: this database declares no automatic-migration specs, so none has to be
   * supplied when it is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations. Bringing an older
   * file up to version 2 therefore relies on migrations or fallback options set when the database
   * is built.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO; every call after the first returns that same instance.
   */
  public override fun dao(): FiberOpsDao = _fiberOpsDao.value
}
