/*
 * Implements a Room database over eight tables (kv, users, groups, chats, messages, outbox,
 * transfers and calls) and hands out one shared StoreDao. On open, Room asks createOpenDelegate
 * for a delegate that creates the tables on a fresh file, drops them when asked, and checks an
 * existing file against the expected layout before use. The table list appears in four places that
 * must stay in step: the CREATE statements, the DROP statements, the validation blocks, and the
 * names passed to the invalidation tracker and to clearAllTables. Changing any column means
 * changing both its CREATE statement and its validation entry, or every open fails validation.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ZvonDatabase_Impl : ZvonDatabase() {
  /**
   * Built on the first dao() call and then reused, so every caller gets the same StoreDao_Impl;
   * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
   * instance.
   */
  private val _storeDao: Lazy<StoreDao> = lazy {
    StoreDao_Impl(this)
  }

  /**
   * Room calls this while opening the database, and the returned delegate drives creation,
   * migration hooks and schema validation for schema version 1.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version; the first hash string is the one written into
    // room_master_table below, so both must change together when the schema changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "3c06a3877edeaa42631072a0246af53b", "5ece74c6f7f451a212826b3a2df8f239") {
      // Runs only when the database file has no schema yet; IF NOT EXISTS keeps a repeated run
      // from failing on tables that are already there.
      public override fun createAllTables(connection: SQLiteConnection) {
        // A plain key/value table: the text key is the primary key, so each key holds at most one
        // blob value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv` (`k` TEXT NOT NULL, `v` BLOB NOT NULL, PRIMARY KEY(`k`))")
        // Only userId, nickname, isAdmin, status and updatedAtMs are NOT NULL; key material,
        // device and avatar columns may be null, which validation below must mirror with notNull
        // set to false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`userId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `isAdmin` INTEGER NOT NULL, `status` TEXT NOT NULL, `deviceId` TEXT, `x25519` BLOB, `ed25519` BLOB, `avatarBlobId` TEXT, `avatarKey` BLOB, `avatarSha256` TEXT, `avatarPath` TEXT, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // members is stored as a single TEXT value rather than in a separate join table, so its
        // format is decided by whatever writes it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `avatarBlobId` TEXT, `avatarKey` BLOB, `avatarSha256` TEXT, `avatarPath` TEXT, `members` TEXT NOT NULL, `isMember` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`chatId` TEXT NOT NULL, `unreadCount` INTEGER NOT NULL, `mutedUntilMs` INTEGER, `lastActivityMs` INTEGER NOT NULL, `draft` TEXT, PRIMARY KEY(`chatId`))")
        // Messages have no foreign key to chats; chatId is only an indexed text column, so nothing
        // in SQLite stops a message from pointing at a chat row that does not exist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `authorUserId` TEXT, `outgoing` INTEGER NOT NULL, `serverTs` INTEGER, `localTs` INTEGER NOT NULL, `status` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT, `textKey` TEXT, `body` TEXT NOT NULL, `replyTo` TEXT, `forwardedFrom` TEXT, `edited` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // This index must match the TableInfo.Index declared in the messages validation block,
        // because validation compares indices as well as columns.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId` ON `messages` (`chatId`)")
        // Outbox rows carry an attempt count and a next-attempt time; messageId and chatId may be
        // null, so a job does not have to be tied to a message.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `messageId` TEXT, `chatId` TEXT, `job` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `nextAttemptAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // messageId is the primary key, so there is at most one transfer row per message,
        // whichever direction the upload flag says.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transfers` (`messageId` TEXT NOT NULL, `blobId` TEXT NOT NULL, `upload` INTEGER NOT NULL, `state` TEXT NOT NULL, `bytesDone` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `fileKey` BLOB, `cipherSha256` TEXT, `localPath` TEXT, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` TEXT NOT NULL, `callId` TEXT NOT NULL, `peerUserIds` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, `video` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `startedAtMs` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Bookkeeping table that the library reads on later opens to check the stored schema hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id is fixed and INSERT OR REPLACE is used, so the table always holds a single row
        // with the current hash, replacing any older one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c06a3877edeaa42631072a0246af53b')")
      }

      // Drops every data table but leaves room_master_table in place; with no foreign keys between
      // tables, the drop order does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `kv`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `transfers`")
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
      }

      // Nothing extra is needed after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the invalidation tracker on this connection so writes to the tracked tables can
      // notify observers; without it, observed queries would not refresh.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step so that FTS sync triggers do not fire while tables are
      // being reshaped.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo and compares it with what is read
      // from the live file; the first mismatch returns a failed result naming that table with both
      // the expected and found layouts, and only if all eight match does it report success.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsKv: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary-key position and default value;
        // position 1 marks the first (here the only) primary-key column, and 0 means the column is
        // not part of the key.
        _columnsKv.put("k", TableInfo.Column("k", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("v", TableInfo.Column("v", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKv: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKv: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKv: TableInfo = TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv)
        val _existingKv: TableInfo = read(connection, "kv")
        // Equality covers columns, foreign keys and indices, so an extra index or a changed
        // nullability in the file is enough to fail here.
        if (!_infoKv.equals(_existingKv)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kv(dev.syvanex.zvonilka.app.data.KvEntity).
              | Expected:
              |""".trimMargin() + _infoKv + """
              |
              | Found:
              |""".trimMargin() + _existingKv)
        }
        // Expected users layout; each notNull flag must agree with the NOT NULL markings in the
        // CREATE statement, for example deviceId is false and updatedAtMs is true.
        val _columnsUsers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUsers.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isAdmin", TableInfo.Column("isAdmin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("deviceId", TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("x25519", TableInfo.Column("x25519", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("ed25519", TableInfo.Column("ed25519", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarBlobId", TableInfo.Column("avatarBlobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarKey", TableInfo.Column("avatarKey", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarSha256", TableInfo.Column("avatarSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |users(dev.syvanex.zvonilka.app.data.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // Expected groups layout, keyed on groupId, with all four avatar columns nullable.
        val _columnsGroups: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("avatarBlobId", TableInfo.Column("avatarBlobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("avatarKey", TableInfo.Column("avatarKey", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("avatarSha256", TableInfo.Column("avatarSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("members", TableInfo.Column("members", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("isMember", TableInfo.Column("isMember", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(dev.syvanex.zvonilka.app.data.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        // Expected chats layout; mutedUntilMs and draft are the only nullable columns.
        val _columnsChats: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChats.put("chatId", TableInfo.Column("chatId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("mutedUntilMs", TableInfo.Column("mutedUntilMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("lastActivityMs", TableInfo.Column("lastActivityMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("draft", TableInfo.Column("draft", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats)
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(dev.syvanex.zvonilka.app.data.ChatEntity).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        // Expected messages layout, the only table here that also declares an index.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("authorUserId", TableInfo.Column("authorUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverTs", TableInfo.Column("serverTs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localTs", TableInfo.Column("localTs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("textKey", TableInfo.Column("textKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyTo", TableInfo.Column("replyTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("forwardedFrom", TableInfo.Column("forwardedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Non-unique index named index_messages_chatId over chatId in ascending order, matching
        // the CREATE INDEX statement; renaming either one alone breaks validation.
        _indicesMessages.add(TableInfo.Index("index_messages_chatId", false, listOf("chatId"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(dev.syvanex.zvonilka.app.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Expected outbox layout, keyed on its own id rather than on messageId.
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("messageId", TableInfo.Column("messageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("chatId", TableInfo.Column("chatId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("job", TableInfo.Column("job", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("nextAttemptAtMs", TableInfo.Column("nextAttemptAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(dev.syvanex.zvonilka.app.data.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        // Expected transfers layout, with messageId as primary key position 1.
        val _columnsTransfers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTransfers.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("blobId", TableInfo.Column("blobId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("upload", TableInfo.Column("upload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("bytesDone", TableInfo.Column("bytesDone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("fileKey", TableInfo.Column("fileKey", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("cipherSha256", TableInfo.Column("cipherSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransfers.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTransfers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransfers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransfers: TableInfo = TableInfo("transfers", _columnsTransfers, _foreignKeysTransfers, _indicesTransfers)
        val _existingTransfers: TableInfo = read(connection, "transfers")
        if (!_infoTransfers.equals(_existingTransfers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transfers(dev.syvanex.zvonilka.app.data.TransferEntity).
              | Expected:
              |""".trimMargin() + _infoTransfers + """
              |
              | Found:
              |""".trimMargin() + _existingTransfers)
        }
        // Expected calls layout; id is the primary key and callId is a separate NOT NULL column
        // without a uniqueness constraint, so several rows may share one callId.
        val _columnsCalls: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCalls.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("callId", TableInfo.Column("callId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("peerUserIds", TableInfo.Column("peerUserIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("video", TableInfo.Column("video", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("startedAtMs", TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        if (!_infoCalls.equals(_existingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calls(dev.syvanex.zvonilka.app.data.CallEntity).
              | Expected:
              |""".trimMargin() + _infoCalls + """
              |
              | Found:
              |""".trimMargin() + _existingCalls)
        }
        // Reached only after all eight tables matched, so the open can continue.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables and no views are mapped, so the tracker watches exactly the eight table names
   * listed, which must stay equal to the created tables for change notifications to cover them
   * all.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "kv", "users", "groups", "chats", "messages", "outbox", "transfers", "calls")
  }

  /**
   * Deletes rows from all eight tables while keeping the schema; false is passed because the
   * schema declares no foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "kv", "users", "groups", "chats", "messages", "outbox", "transfers", "calls")
  }

  /**
   * Tells the library which type-converter classes StoreDao needs, keyed by the DAO class, so any
   * converters it requires can be checked when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StoreDao::class, StoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because this schema declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: version 1 has no automatic migrations, so any upgrade path has to come
   * from elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily created DAO instance described above.
   */
  public override fun dao(): StoreDao = _storeDao.value
}
