/*
 * Implements StoreDao on a Room database by running SQL through prepared SQLite statements and
 * mapping each result row onto the entity classes column by column. Writes go through
 * performSuspending with a write transaction, either via the per-table upsert adapters built in
 * init or via single DELETE statements. One-shot reads use read-only performSuspending blocks, and
 * the observe methods wrap the same kind of query in createFlow, which re-runs it after Room
 * reports a change to the named table. Each statement-based method prepares, binds, steps and
 * closes its statement inside one connection block, so no statement outlives a call. The message
 * readers share one ordering that puts rows without a serverTs first, and feed, feedIds,
 * lastMessage and search all rely on it being the same.
 */
package dev.syvanex.zvonilka.app.data

import androidx.paging.PagingSource
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Only silences compiler and IDE warnings about the naming and casting style used here; it has no
 * effect at runtime.
 */
@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
)
/**
 * Holds the RoomDatabase that every method borrows connections from; apart from the adapters fixed
 * in init, the class keeps no state of its own between calls.
 */
public class StoreDao_Impl(
    private val __db: RoomDatabase,
) : StoreDao {
    /**
     * One upsert adapter per table. EntityUpsertAdapter pairs an insert with an update: it tries
     * the insert first and, when that hits a primary-key or unique conflict, runs the update for
     * that row instead, so an upsert never fails just because the row exists.
     */
    private val __kvUpsertAdapter: EntityUpsertAdapter<KvEntity>

    private val __userUpsertAdapter: EntityUpsertAdapter<UserEntity>

    private val __groupUpsertAdapter: EntityUpsertAdapter<GroupEntity>

    private val __chatUpsertAdapter: EntityUpsertAdapter<ChatEntity>

    private val __messageUpsertAdapter: EntityUpsertAdapter<MessageEntity>

    private val __outboxUpsertAdapter: EntityUpsertAdapter<OutboxEntity>

    private val __transferUpsertAdapter: EntityUpsertAdapter<TransferEntity>

    /**
     * All eight adapters are assigned once in init before any method can run, and each is used
     * only by the matching upsert method below.
     */
    private val __callUpsertAdapter: EntityUpsertAdapter<CallEntity>
    /**
     * Each adapter gets a new insert adapter and a delete-or-update adapter for its own entity
     * type; no assignment depends on another, so their order does not matter.
     */
    init {
        this.__kvUpsertAdapter = EntityUpsertAdapter<KvEntity>(KvInsertAdapter(),
            KvDeleteOrUpdateAdapter())
        this.__userUpsertAdapter = EntityUpsertAdapter<UserEntity>(UserInsertAdapter(),
            UserDeleteOrUpdateAdapter())
        this.__groupUpsertAdapter = EntityUpsertAdapter<GroupEntity>(GroupInsertAdapter(),
            GroupDeleteOrUpdateAdapter())
        this.__chatUpsertAdapter = EntityUpsertAdapter<ChatEntity>(ChatInsertAdapter(),
            ChatDeleteOrUpdateAdapter())
        this.__messageUpsertAdapter = EntityUpsertAdapter<MessageEntity>(MessageInsertAdapter(),
            MessageDeleteOrUpdateAdapter())
        this.__outboxUpsertAdapter = EntityUpsertAdapter<OutboxEntity>(OutboxInsertAdapter(),
            OutboxDeleteOrUpdateAdapter())
        this.__transferUpsertAdapter = EntityUpsertAdapter<TransferEntity>(TransferInsertAdapter(),
            TransferDeleteOrUpdateAdapter())
        this.__callUpsertAdapter = EntityUpsertAdapter<CallEntity>(CallInsertAdapter(), CallDeleteOrUpdateAdapter())
    }


    /**
     * The flags passed to performSuspending are isReadOnly = false and inTransaction = true, so
     * the write runs on a writer connection inside a transaction. A new key is inserted; an
     * existing key has its row updated in place, and observers of the kv table re-run after the
     * commit.
     */
    override suspend fun putValue(e: KvEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __kvUpsertAdapter.upsert(_connection, e)
    }

    /**
     * The whole list is upserted in one transaction, so if any row throws, the transaction is
     * rolled back and none of the users in the list is written. An empty list commits an empty
     * transaction and changes nothing.
     */
    override suspend fun upsertUsers(users: List<UserEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __userUpsertAdapter.upsert(_connection, users)
    }

    /**
     * After this commits, the groups table is invalidated, so observeGroups collectors re-run
     * their query and receive the full updated list, not only the groups passed here.
     */
    override suspend fun upsertGroups(groups: List<GroupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __groupUpsertAdapter.upsert(_connection, groups)
    }

    /**
     * Upserts each chat in list order inside one transaction; if the same chatId appears twice,
     * the later entry is applied as an update over the earlier one, so the last one wins.
     */
    override suspend fun upsertChats(chats: List<ChatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __chatUpsertAdapter.upsert(_connection, chats)
    }

    /**
     * Invalidation is per table, so this write makes every observeMessage collector re-query,
     * whatever message id it watches, not just those whose ids are in the list.
     */
    override suspend fun upsertMessages(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __messageUpsertAdapter.upsert(_connection, messages)
    }

    /**
     * Rows written here come back from outbox() sorted by createdAtMs and then id; upserting an
     * existing item with a changed createdAtMs therefore moves it within that order.
     */
    override suspend fun upsertOutbox(items: List<OutboxEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __outboxUpsertAdapter.upsert(_connection, items)
    }

    /**
     * Upserts transfer rows in one transaction; observeTransfer collectors re-run afterward, each
     * re-reading the row for its own messageId.
     */
    override suspend fun upsertTransfers(items: List<TransferEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __transferUpsertAdapter.upsert(_connection, items)
    }

    /**
     * Upserts call rows in one transaction; observeCalls collectors then re-query and get the list
     * again in startedAtMs-descending order.
     */
    override suspend fun upsertCalls(items: List<CallEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __callUpsertAdapter.upsert(_connection, items)
    }

    /**
     * Returns null in two cases the caller cannot tell apart: no row has key k, or the row exists
     * but its v column is NULL.
     */
    override suspend fun value(k: String): ByteArray? {
        val _sql: String = "SELECT v FROM kv WHERE k = ?"
        // Read-only and outside a transaction: the flags are isReadOnly = true and inTransaction =
        // false, which every one-shot reader in this class uses.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Bind positions count from 1 while result columns count from 0, which is why the
                // key goes to position 1 but the value is read from column 0.
                _stmt.bindText(_argIndex, k)
                val _result: ByteArray?
                if (_stmt.step()) {
                    if (_stmt.isNull(0)) {
                        _result = null
                    } else {
                        _result = _stmt.getBlob(0)
                    }
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a read throws, before
                // performSuspending hands the connection back.
                _stmt.close()
            }
        }
    }

    /**
     * Emits the value for k when collected and again after any write to the kv table, including
     * writes to other keys, because Room tracks changes per table, not per row.
     */
    override fun observeValue(k: String): Flow<ByteArray?> {
        val _sql: String = "SELECT v FROM kv WHERE k = ?"
        // The false argument runs each re-query outside a transaction; the array names the only
        // table whose changes trigger one.
        return createFlow(__db, false, arrayOf("kv")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, k)
                val _result: ByteArray?
                if (_stmt.step()) {
                    if (_stmt.isNull(0)) {
                        _result = null
                    } else {
                        _result = _stmt.getBlob(0)
                    }
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads every kv row with no ORDER BY, so the list comes back in whatever order SQLite
     * returns; an empty table gives an empty list.
     */
    override suspend fun allValues(): List<KvEntity> {
        val _sql: String = "SELECT * FROM kv"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are found by name, so SELECT * works regardless of the table's column
                // order; if a name is missing, this throws before any row is read.
                val _columnIndexOfK: Int = getColumnIndexOrThrow(_stmt, "k")
                val _columnIndexOfV: Int = getColumnIndexOrThrow(_stmt, "v")
                val _result: MutableList<KvEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: KvEntity
                    val _tmpK: String
                    _tmpK = _stmt.getText(_columnIndexOfK)
                    val _tmpV: ByteArray
                    _tmpV = _stmt.getBlob(_columnIndexOfV)
                    _item = KvEntity(_tmpK,_tmpV)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts kv rows whose key starts with "secret." followed by anything. In LIKE, % matches any
     * run of characters, including none, and SQLite's default LIKE ignores ASCII case, so
     * "secret.a", "secret." and "Secret.a" all count while "secretx" does not.
     */
    override suspend fun secretCount(): Int {
        val _sql: String = "SELECT COUNT(*) FROM kv WHERE k LIKE 'secret.%'"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) returns exactly one row even on an empty table, so zero matching keys
                // reach 0 through this first branch; the else branch is only a fallback.
                if (_stmt.step()) {
                    // toInt() keeps the low 32 bits of the count, so the result is exact up to
                    // Int.MAX_VALUE rows.
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Re-runs SELECT * FROM users after every change to the users table and emits the whole list
     * each time, unordered; collectors get a fresh list, not a diff of what changed.
     */
    override fun observeUsers(): Flow<List<UserEntity>> {
        val _sql: String = "SELECT * FROM users"
        return createFlow(__db, false, arrayOf("users")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are resolved once per query run, outside the row loop, and
                // reused for every row of that run.
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
                val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfX25519: Int = getColumnIndexOrThrow(_stmt, "x25519")
                val _columnIndexOfEd25519: Int = getColumnIndexOrThrow(_stmt, "ed25519")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: MutableList<UserEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: UserEntity
                    val _tmpUserId: String
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpNickname: String
                    _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                    val _tmpIsAdmin: Boolean
                    val _tmp: Int
                    // isAdmin is stored as an integer; any non-zero value, e.g. 1 or 2, reads as
                    // true, and only 0 reads as false.
                    _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
                    _tmpIsAdmin = _tmp != 0
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    // Nullable columns are checked with isNull before reading, so a SQL NULL
                    // becomes Kotlin null; deviceId, both key columns and all four avatar columns
                    // follow this pattern.
                    val _tmpDeviceId: String?
                    if (_stmt.isNull(_columnIndexOfDeviceId)) {
                        _tmpDeviceId = null
                    } else {
                        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    }
                    val _tmpX25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfX25519)) {
                        _tmpX25519 = null
                    } else {
                        _tmpX25519 = _stmt.getBlob(_columnIndexOfX25519)
                    }
                    val _tmpEd25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfEd25519)) {
                        _tmpEd25519 = null
                    } else {
                        _tmpEd25519 = _stmt.getBlob(_columnIndexOfEd25519)
                    }
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    // Arguments are positional, so their order must match UserEntity's
                    // constructor: swapping two String columns such as nickname and status would
                    // still compile but would fill the wrong fields.
                    _item =
                        UserEntity(_tmpUserId,_tmpNickname,_tmpIsAdmin,_tmpStatus,_tmpDeviceId,_tmpX25519,_tmpEd25519,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpUpdatedAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The same query and row mapping as observeUsers, run once; a change to the users columns has
     * to be made in observeUsers, allUsers and user alike.
     */
    override suspend fun allUsers(): List<UserEntity> {
        val _sql: String = "SELECT * FROM users"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
                val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfX25519: Int = getColumnIndexOrThrow(_stmt, "x25519")
                val _columnIndexOfEd25519: Int = getColumnIndexOrThrow(_stmt, "ed25519")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                // Rows are appended in the order SQLite returns them, since the query has no ORDER
                // BY.
                val _result: MutableList<UserEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: UserEntity
                    val _tmpUserId: String
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpNickname: String
                    _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                    val _tmpIsAdmin: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
                    _tmpIsAdmin = _tmp != 0
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpDeviceId: String?
                    if (_stmt.isNull(_columnIndexOfDeviceId)) {
                        _tmpDeviceId = null
                    } else {
                        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    }
                    val _tmpX25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfX25519)) {
                        _tmpX25519 = null
                    } else {
                        _tmpX25519 = _stmt.getBlob(_columnIndexOfX25519)
                    }
                    val _tmpEd25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfEd25519)) {
                        _tmpEd25519 = null
                    } else {
                        _tmpEd25519 = _stmt.getBlob(_columnIndexOfEd25519)
                    }
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    _item =
                        UserEntity(_tmpUserId,_tmpNickname,_tmpIsAdmin,_tmpStatus,_tmpDeviceId,_tmpX25519,_tmpEd25519,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpUpdatedAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one user by userId; no match returns null, and only the first row is mapped if
     * several match.
     */
    override suspend fun user(id: String): UserEntity? {
        val _sql: String = "SELECT * FROM users WHERE userId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The id is bound before the column lookups; both only need the prepared
                // statement, so this order is not required for correctness.
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
                val _columnIndexOfIsAdmin: Int = getColumnIndexOrThrow(_stmt, "isAdmin")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfX25519: Int = getColumnIndexOrThrow(_stmt, "x25519")
                val _columnIndexOfEd25519: Int = getColumnIndexOrThrow(_stmt, "ed25519")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: UserEntity?
                if (_stmt.step()) {
                    val _tmpUserId: String
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpNickname: String
                    _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                    val _tmpIsAdmin: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsAdmin).toInt()
                    _tmpIsAdmin = _tmp != 0
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpDeviceId: String?
                    if (_stmt.isNull(_columnIndexOfDeviceId)) {
                        _tmpDeviceId = null
                    } else {
                        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    }
                    val _tmpX25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfX25519)) {
                        _tmpX25519 = null
                    } else {
                        _tmpX25519 = _stmt.getBlob(_columnIndexOfX25519)
                    }
                    val _tmpEd25519: ByteArray?
                    if (_stmt.isNull(_columnIndexOfEd25519)) {
                        _tmpEd25519 = null
                    } else {
                        _tmpEd25519 = _stmt.getBlob(_columnIndexOfEd25519)
                    }
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    // Same positional order as in observeUsers: userId first and updatedAtMs last,
                    // with the seven nullable fields in between.
                    _result =
                        UserEntity(_tmpUserId,_tmpNickname,_tmpIsAdmin,_tmpStatus,_tmpDeviceId,_tmpX25519,_tmpEd25519,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpUpdatedAtMs)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits all groups after any change to the groups table, including deletes through deleteGroup
     * and clearGroups, which emit the reduced list.
     */
    override fun observeGroups(): Flow<List<GroupEntity>> {
        val _sql: String = "SELECT * FROM groups"
        return createFlow(__db, false, arrayOf("groups")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                // members is a required text column read as a single String; it is not split or
                // parsed here.
                val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
                val _columnIndexOfIsMember: Int = getColumnIndexOrThrow(_stmt, "isMember")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: MutableList<GroupEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupEntity
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpMembers: String
                    _tmpMembers = _stmt.getText(_columnIndexOfMembers)
                    val _tmpIsMember: Boolean
                    val _tmp: Int
                    // isMember is an integer flag: non-zero is true, 0 is false.
                    _tmp = _stmt.getLong(_columnIndexOfIsMember).toInt()
                    _tmpIsMember = _tmp != 0
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    // Positional constructor call: groupId and name first, the four avatar fields
                    // next, then members, isMember, createdAtMs and updatedAtMs.
                    _item =
                        GroupEntity(_tmpGroupId,_tmpName,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpMembers,_tmpIsMember,_tmpCreatedAtMs,_tmpUpdatedAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot counterpart of observeGroups with the same unordered query and mapping.
     */
    override suspend fun allGroups(): List<GroupEntity> {
        val _sql: String = "SELECT * FROM groups"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
                val _columnIndexOfIsMember: Int = getColumnIndexOrThrow(_stmt, "isMember")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                // An empty groups table returns an empty list, never null.
                val _result: MutableList<GroupEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GroupEntity
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpMembers: String
                    _tmpMembers = _stmt.getText(_columnIndexOfMembers)
                    val _tmpIsMember: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsMember).toInt()
                    _tmpIsMember = _tmp != 0
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    _item =
                        GroupEntity(_tmpGroupId,_tmpName,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpMembers,_tmpIsMember,_tmpCreatedAtMs,_tmpUpdatedAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one group by groupId; an unknown id returns null, not an exception.
     */
    override suspend fun group(id: String): GroupEntity? {
        val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfAvatarBlobId: Int = getColumnIndexOrThrow(_stmt, "avatarBlobId")
                val _columnIndexOfAvatarKey: Int = getColumnIndexOrThrow(_stmt, "avatarKey")
                val _columnIndexOfAvatarSha256: Int = getColumnIndexOrThrow(_stmt, "avatarSha256")
                val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
                val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
                val _columnIndexOfIsMember: Int = getColumnIndexOrThrow(_stmt, "isMember")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
                val _result: GroupEntity?
                if (_stmt.step()) {
                    val _tmpGroupId: String
                    _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpAvatarBlobId: String?
                    if (_stmt.isNull(_columnIndexOfAvatarBlobId)) {
                        _tmpAvatarBlobId = null
                    } else {
                        _tmpAvatarBlobId = _stmt.getText(_columnIndexOfAvatarBlobId)
                    }
                    val _tmpAvatarKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfAvatarKey)) {
                        _tmpAvatarKey = null
                    } else {
                        _tmpAvatarKey = _stmt.getBlob(_columnIndexOfAvatarKey)
                    }
                    val _tmpAvatarSha256: String?
                    if (_stmt.isNull(_columnIndexOfAvatarSha256)) {
                        _tmpAvatarSha256 = null
                    } else {
                        _tmpAvatarSha256 = _stmt.getText(_columnIndexOfAvatarSha256)
                    }
                    val _tmpAvatarPath: String?
                    if (_stmt.isNull(_columnIndexOfAvatarPath)) {
                        _tmpAvatarPath = null
                    } else {
                        _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
                    }
                    val _tmpMembers: String
                    _tmpMembers = _stmt.getText(_columnIndexOfMembers)
                    val _tmpIsMember: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsMember).toInt()
                    _tmpIsMember = _tmp != 0
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    _result =
                        GroupEntity(_tmpGroupId,_tmpName,_tmpAvatarBlobId,_tmpAvatarKey,_tmpAvatarSha256,_tmpAvatarPath,_tmpMembers,_tmpIsMember,_tmpCreatedAtMs,_tmpUpdatedAtMs)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits all chats after any chat write. The query has no ORDER BY, so any ordering by
     * lastActivityMs has to be applied by whoever collects the flow.
     */
    override fun observeChats(): Flow<List<ChatEntity>> {
        val _sql: String = "SELECT * FROM chats"
        return createFlow(__db, false, arrayOf("chats")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
                val _columnIndexOfMutedUntilMs: Int = getColumnIndexOrThrow(_stmt, "mutedUntilMs")
                val _columnIndexOfLastActivityMs: Int = getColumnIndexOrThrow(_stmt, "lastActivityMs")
                val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
                val _result: MutableList<ChatEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatEntity
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpUnreadCount: Int
                    // unreadCount is read as a 64-bit integer and narrowed with toInt(), which
                    // keeps its low 32 bits.
                    _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
                    // mutedUntilMs is nullable: NULL maps to null, while a stored 0 stays 0, so
                    // the two remain distinct.
                    val _tmpMutedUntilMs: Long?
                    if (_stmt.isNull(_columnIndexOfMutedUntilMs)) {
                        _tmpMutedUntilMs = null
                    } else {
                        _tmpMutedUntilMs = _stmt.getLong(_columnIndexOfMutedUntilMs)
                    }
                    val _tmpLastActivityMs: Long
                    _tmpLastActivityMs = _stmt.getLong(_columnIndexOfLastActivityMs)
                    // draft may be NULL; a stored empty string comes back as an empty string, not
                    // null.
                    val _tmpDraft: String?
                    if (_stmt.isNull(_columnIndexOfDraft)) {
                        _tmpDraft = null
                    } else {
                        _tmpDraft = _stmt.getText(_columnIndexOfDraft)
                    }
                    _item =
                        ChatEntity(_tmpChatId,_tmpUnreadCount,_tmpMutedUntilMs,_tmpLastActivityMs,_tmpDraft)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read of every chat with the same mapping as observeChats.
     */
    override suspend fun allChats(): List<ChatEntity> {
        val _sql: String = "SELECT * FROM chats"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
                val _columnIndexOfMutedUntilMs: Int = getColumnIndexOrThrow(_stmt, "mutedUntilMs")
                val _columnIndexOfLastActivityMs: Int = getColumnIndexOrThrow(_stmt, "lastActivityMs")
                val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
                val _result: MutableList<ChatEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatEntity
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpUnreadCount: Int
                    _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
                    val _tmpMutedUntilMs: Long?
                    if (_stmt.isNull(_columnIndexOfMutedUntilMs)) {
                        _tmpMutedUntilMs = null
                    } else {
                        _tmpMutedUntilMs = _stmt.getLong(_columnIndexOfMutedUntilMs)
                    }
                    val _tmpLastActivityMs: Long
                    _tmpLastActivityMs = _stmt.getLong(_columnIndexOfLastActivityMs)
                    val _tmpDraft: String?
                    if (_stmt.isNull(_columnIndexOfDraft)) {
                        _tmpDraft = null
                    } else {
                        _tmpDraft = _stmt.getText(_columnIndexOfDraft)
                    }
                    _item =
                        ChatEntity(_tmpChatId,_tmpUnreadCount,_tmpMutedUntilMs,_tmpLastActivityMs,_tmpDraft)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one chat by chatId; null when absent.
     */
    override suspend fun chat(id: String): ChatEntity? {
        val _sql: String = "SELECT * FROM chats WHERE chatId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
                val _columnIndexOfMutedUntilMs: Int = getColumnIndexOrThrow(_stmt, "mutedUntilMs")
                val _columnIndexOfLastActivityMs: Int = getColumnIndexOrThrow(_stmt, "lastActivityMs")
                val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
                val _result: ChatEntity?
                if (_stmt.step()) {
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpUnreadCount: Int
                    _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
                    val _tmpMutedUntilMs: Long?
                    if (_stmt.isNull(_columnIndexOfMutedUntilMs)) {
                        _tmpMutedUntilMs = null
                    } else {
                        _tmpMutedUntilMs = _stmt.getLong(_columnIndexOfMutedUntilMs)
                    }
                    val _tmpLastActivityMs: Long
                    _tmpLastActivityMs = _stmt.getLong(_columnIndexOfLastActivityMs)
                    val _tmpDraft: String?
                    if (_stmt.isNull(_columnIndexOfDraft)) {
                        _tmpDraft = null
                    } else {
                        _tmpDraft = _stmt.getText(_columnIndexOfDraft)
                    }
                    // ChatEntity takes chatId, unreadCount, mutedUntilMs, lastActivityMs and draft
                    // in that order.
                    _result =
                        ChatEntity(_tmpChatId,_tmpUnreadCount,_tmpMutedUntilMs,_tmpLastActivityMs,_tmpDraft)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Orders messages in three steps. (serverTs IS NULL) is 1 for rows without serverTs and 0
     * otherwise, so DESC puts those rows first; then serverTs newest first; then localTs breaks
     * ties. Example: A(null, local 5), B(100, local 1), C(200, local 2), D(null, local 9) come out
     * D, A, C, B: D and A tie on the first two keys, so localTs decides.
     */
    override fun feed(chatId: String): PagingSource<Int, StoredMessage> {
        // The column list names every messages column the other readers map except textKey, so
        // rows reaching the paging source carry no textKey.
        val _sql: String = "SELECT id, chatId, authorUserId, outgoing, serverTs, localTs, status, kind, text, body, replyTo, forwardedFrom, edited FROM messages WHERE chatId = ? ORDER BY (serverTs IS NULL) DESC, serverTs DESC, localTs DESC"
        // The bind lambda captures chatId and binds it to position 1 whenever the raw query's
        // statement is bound, not here.
        val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = {
            var _argIndex: Int = 1
            it.bindText(_argIndex, chatId)
        })
        // Nothing is read from the database in this method; it only builds the query and hands it,
        // with this DAO, the database and the table name "messages", to MessageFeedPagingSource.
        val _queryResult: PagingSource<Int, StoredMessage> = MessageFeedPagingSource(_rawQuery, this,
                __db, "messages")
        return _queryResult
    }

    /**
     * Emits the message with this id, or null if none, and re-queries after any change to the
     * messages table, so deleting the message makes the flow emit null.
     */
    override fun observeMessage(id: String): Flow<MessageEntity?> {
        val _sql: String = "SELECT * FROM messages WHERE id = ?"
        return createFlow(__db, false, arrayOf("messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfServerTs: Int = getColumnIndexOrThrow(_stmt, "serverTs")
                val _columnIndexOfLocalTs: Int = getColumnIndexOrThrow(_stmt, "localTs")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTextKey: Int = getColumnIndexOrThrow(_stmt, "textKey")
                val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
                val _result: MessageEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpAuthorUserId: String?
                    if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                        _tmpAuthorUserId = null
                    } else {
                        _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                    }
                    val _tmpOutgoing: Boolean
                    // outgoing is an integer flag compared with 0 inline: any non-zero value is
                    // true.
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    // serverTs stays null when NULL; the shared ordering treats such messages as
                    // the newest.
                    val _tmpServerTs: Long?
                    if (_stmt.isNull(_columnIndexOfServerTs)) {
                        _tmpServerTs = null
                    } else {
                        _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                    }
                    val _tmpLocalTs: Long
                    _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    // textKey may be NULL; search() matches only against this column, and a NULL
                    // textKey makes the LIKE test NULL, so such rows never appear in search
                    // results.
                    val _tmpTextKey: String?
                    if (_stmt.isNull(_columnIndexOfTextKey)) {
                        _tmpTextKey = null
                    } else {
                        _tmpTextKey = _stmt.getText(_columnIndexOfTextKey)
                    }
                    // body is read as required text.
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpReplyTo: String?
                    if (_stmt.isNull(_columnIndexOfReplyTo)) {
                        _tmpReplyTo = null
                    } else {
                        _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpEdited: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
                    _tmpEdited = _tmp != 0
                    // MessageEntity takes 14 positional arguments in column order: id through
                    // localTs, then status, kind, text, textKey, body, replyTo, forwardedFrom and
                    // edited.
                    _result =
                        MessageEntity(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpTextKey,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot lookup by id with the same mapping as observeMessage; an unknown id returns null.
     */
    override suspend fun message(id: String): MessageEntity? {
        val _sql: String = "SELECT * FROM messages WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfServerTs: Int = getColumnIndexOrThrow(_stmt, "serverTs")
                val _columnIndexOfLocalTs: Int = getColumnIndexOrThrow(_stmt, "localTs")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTextKey: Int = getColumnIndexOrThrow(_stmt, "textKey")
                val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
                val _result: MessageEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpAuthorUserId: String?
                    if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                        _tmpAuthorUserId = null
                    } else {
                        _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                    }
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpServerTs: Long?
                    if (_stmt.isNull(_columnIndexOfServerTs)) {
                        _tmpServerTs = null
                    } else {
                        _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                    }
                    val _tmpLocalTs: Long
                    _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpTextKey: String?
                    if (_stmt.isNull(_columnIndexOfTextKey)) {
                        _tmpTextKey = null
                    } else {
                        _tmpTextKey = _stmt.getText(_columnIndexOfTextKey)
                    }
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpReplyTo: String?
                    if (_stmt.isNull(_columnIndexOfReplyTo)) {
                        _tmpReplyTo = null
                    } else {
                        _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpEdited: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
                    _tmpEdited = _tmp != 0
                    _result =
                        MessageEntity(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpTextKey,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Applies the feed ordering with LIMIT 1, so it returns the message that would come first in
     * feed(chatId) and feedIds(chatId); with the rows A to D from feed it returns D. A chat with
     * no messages returns null.
     */
    override suspend fun lastMessage(chatId: String): MessageEntity? {
        val _sql: String = "SELECT * FROM messages WHERE chatId = ? ORDER BY (serverTs IS NULL) DESC, serverTs DESC, localTs DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, chatId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfServerTs: Int = getColumnIndexOrThrow(_stmt, "serverTs")
                val _columnIndexOfLocalTs: Int = getColumnIndexOrThrow(_stmt, "localTs")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTextKey: Int = getColumnIndexOrThrow(_stmt, "textKey")
                val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
                val _result: MessageEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpAuthorUserId: String?
                    if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                        _tmpAuthorUserId = null
                    } else {
                        _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                    }
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpServerTs: Long?
                    if (_stmt.isNull(_columnIndexOfServerTs)) {
                        _tmpServerTs = null
                    } else {
                        _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                    }
                    val _tmpLocalTs: Long
                    _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpTextKey: String?
                    if (_stmt.isNull(_columnIndexOfTextKey)) {
                        _tmpTextKey = null
                    } else {
                        _tmpTextKey = _stmt.getText(_columnIndexOfTextKey)
                    }
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpReplyTo: String?
                    if (_stmt.isNull(_columnIndexOfReplyTo)) {
                        _tmpReplyTo = null
                    } else {
                        _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpEdited: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
                    _tmpEdited = _tmp != 0
                    _result =
                        MessageEntity(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpTextKey,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Finds messages in one chat whose textKey contains the pattern, returned in feed order. The
     * text column itself is not searched.
     */
    override suspend fun search(chatId: String, pattern: String): List<MessageEntity> {
        // The Kotlin literal "\\" becomes one backslash in SQL, making it the LIKE escape
        // character: a pattern of 50\% matches a textKey containing "50%" literally, while an
        // unescaped % or _ in the pattern acts as a wildcard.
        val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND textKey LIKE '%' || ? || '%' ESCAPE '\\' ORDER BY (serverTs IS NULL) DESC, serverTs DESC, localTs DESC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Bound in placeholder order: 1 is chatId and 2 is the pattern inside the '%' || ?
                // || '%' concatenation. Example: pattern "ab" becomes "%ab%" and matches "xaby".
                // An empty pattern becomes "%%" and matches every message in the chat with a
                // non-null textKey.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                _argIndex = 2
                _stmt.bindText(_argIndex, pattern)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfServerTs: Int = getColumnIndexOrThrow(_stmt, "serverTs")
                val _columnIndexOfLocalTs: Int = getColumnIndexOrThrow(_stmt, "localTs")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTextKey: Int = getColumnIndexOrThrow(_stmt, "textKey")
                val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
                val _result: MutableList<MessageEntity> = mutableListOf()
                // Every matching row is returned; there is no LIMIT, so a broad pattern yields all
                // matching messages of the chat.
                while (_stmt.step()) {
                    val _item: MessageEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpAuthorUserId: String?
                    if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                        _tmpAuthorUserId = null
                    } else {
                        _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                    }
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpServerTs: Long?
                    if (_stmt.isNull(_columnIndexOfServerTs)) {
                        _tmpServerTs = null
                    } else {
                        _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                    }
                    val _tmpLocalTs: Long
                    _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpTextKey: String?
                    if (_stmt.isNull(_columnIndexOfTextKey)) {
                        _tmpTextKey = null
                    } else {
                        _tmpTextKey = _stmt.getText(_columnIndexOfTextKey)
                    }
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpReplyTo: String?
                    if (_stmt.isNull(_columnIndexOfReplyTo)) {
                        _tmpReplyTo = null
                    } else {
                        _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpEdited: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
                    _tmpEdited = _tmp != 0
                    _item =
                        MessageEntity(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpTextKey,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns just the ids in feed order, so, with no writes in between, the id at index i is the
     * message at position i of feed(chatId).
     */
    override suspend fun feedIds(chatId: String): List<String> {
        val _sql: String = "SELECT id FROM messages WHERE chatId = ? ORDER BY (serverTs IS NULL) DESC, serverTs DESC, localTs DESC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, chatId)
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // id is the only selected column, so it is read from column 0 without a name
                    // lookup.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads all messages of every chat, with no ORDER BY and no chat filter.
     */
    override suspend fun allMessages(): List<MessageEntity> {
        val _sql: String = "SELECT * FROM messages"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfServerTs: Int = getColumnIndexOrThrow(_stmt, "serverTs")
                val _columnIndexOfLocalTs: Int = getColumnIndexOrThrow(_stmt, "localTs")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTextKey: Int = getColumnIndexOrThrow(_stmt, "textKey")
                val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
                val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
                val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
                val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
                val _result: MutableList<MessageEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MessageEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpChatId: String
                    _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    val _tmpAuthorUserId: String?
                    if (_stmt.isNull(_columnIndexOfAuthorUserId)) {
                        _tmpAuthorUserId = null
                    } else {
                        _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
                    }
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpServerTs: Long?
                    if (_stmt.isNull(_columnIndexOfServerTs)) {
                        _tmpServerTs = null
                    } else {
                        _tmpServerTs = _stmt.getLong(_columnIndexOfServerTs)
                    }
                    val _tmpLocalTs: Long
                    _tmpLocalTs = _stmt.getLong(_columnIndexOfLocalTs)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpText: String?
                    if (_stmt.isNull(_columnIndexOfText)) {
                        _tmpText = null
                    } else {
                        _tmpText = _stmt.getText(_columnIndexOfText)
                    }
                    val _tmpTextKey: String?
                    if (_stmt.isNull(_columnIndexOfTextKey)) {
                        _tmpTextKey = null
                    } else {
                        _tmpTextKey = _stmt.getText(_columnIndexOfTextKey)
                    }
                    val _tmpBody: String
                    _tmpBody = _stmt.getText(_columnIndexOfBody)
                    val _tmpReplyTo: String?
                    if (_stmt.isNull(_columnIndexOfReplyTo)) {
                        _tmpReplyTo = null
                    } else {
                        _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
                    }
                    val _tmpForwardedFrom: String?
                    if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
                        _tmpForwardedFrom = null
                    } else {
                        _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
                    }
                    val _tmpEdited: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfEdited).toInt()
                    _tmpEdited = _tmp != 0
                    _item =
                        MessageEntity(_tmpId,_tmpChatId,_tmpAuthorUserId,_tmpOutgoing,_tmpServerTs,_tmpLocalTs,_tmpStatus,_tmpKind,_tmpText,_tmpTextKey,_tmpBody,_tmpReplyTo,_tmpForwardedFrom,_tmpEdited)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every queued item, oldest createdAtMs first; id breaks ties so items created in the
     * same millisecond keep a stable order, e.g. (1000, "b") and (1000, "a") come out "a" then
     * "b". nextAttemptAtMs is not filtered on, so items that are not yet due are included.
     */
    override suspend fun outbox(): List<OutboxEntity> {
        val _sql: String = "SELECT * FROM outbox ORDER BY createdAtMs, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfJob: Int = getColumnIndexOrThrow(_stmt, "job")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfNextAttemptAtMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMs")
                val _result: MutableList<OutboxEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: OutboxEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    // messageId and chatId are both nullable, so an outbox item need not refer to
                    // a message or a chat.
                    val _tmpMessageId: String?
                    if (_stmt.isNull(_columnIndexOfMessageId)) {
                        _tmpMessageId = null
                    } else {
                        _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    }
                    val _tmpChatId: String?
                    if (_stmt.isNull(_columnIndexOfChatId)) {
                        _tmpChatId = null
                    } else {
                        _tmpChatId = _stmt.getText(_columnIndexOfChatId)
                    }
                    val _tmpJob: String
                    _tmpJob = _stmt.getText(_columnIndexOfJob)
                    val _tmpAttempts: Int
                    // attempts is narrowed from a 64-bit column with toInt().
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpNextAttemptAtMs: Long
                    _tmpNextAttemptAtMs = _stmt.getLong(_columnIndexOfNextAttemptAtMs)
                    // OutboxEntity takes id, messageId, chatId, job, attempts, createdAtMs and
                    // nextAttemptAtMs in that order.
                    _item =
                        OutboxEntity(_tmpId,_tmpMessageId,_tmpChatId,_tmpJob,_tmpAttempts,_tmpCreatedAtMs,_tmpNextAttemptAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The id parameter is compared with messageId, not blobId. The flow emits null when no
     * transfer exists for that message, maps only the first row if several match, and re-queries
     * after any change to the transfers table.
     */
    override fun observeTransfer(id: String): Flow<TransferEntity?> {
        val _sql: String = "SELECT * FROM transfers WHERE messageId = ?"
        return createFlow(__db, false, arrayOf("transfers")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfBlobId: Int = getColumnIndexOrThrow(_stmt, "blobId")
                val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                // bytesDone and totalBytes are kept as Long, so sizes beyond the Int range are
                // read without narrowing.
                val _columnIndexOfBytesDone: Int = getColumnIndexOrThrow(_stmt, "bytesDone")
                val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
                val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
                val _columnIndexOfCipherSha256: Int = getColumnIndexOrThrow(_stmt, "cipherSha256")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _result: TransferEntity?
                if (_stmt.step()) {
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpBlobId: String
                    _tmpBlobId = _stmt.getText(_columnIndexOfBlobId)
                    val _tmpUpload: Boolean
                    val _tmp: Int
                    // upload is an integer flag: non-zero is true, 0 is false.
                    _tmp = _stmt.getLong(_columnIndexOfUpload).toInt()
                    _tmpUpload = _tmp != 0
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpBytesDone: Long
                    _tmpBytesDone = _stmt.getLong(_columnIndexOfBytesDone)
                    val _tmpTotalBytes: Long
                    _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
                    // fileKey is a nullable blob; NULL becomes null rather than an empty array.
                    val _tmpFileKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfFileKey)) {
                        _tmpFileKey = null
                    } else {
                        _tmpFileKey = _stmt.getBlob(_columnIndexOfFileKey)
                    }
                    val _tmpCipherSha256: String?
                    if (_stmt.isNull(_columnIndexOfCipherSha256)) {
                        _tmpCipherSha256 = null
                    } else {
                        _tmpCipherSha256 = _stmt.getText(_columnIndexOfCipherSha256)
                    }
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    _result =
                        TransferEntity(_tmpMessageId,_tmpBlobId,_tmpUpload,_tmpState,_tmpBytesDone,_tmpTotalBytes,_tmpFileKey,_tmpCipherSha256,_tmpLocalPath)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read of every transfer, unordered, with the same mapping as observeTransfer.
     */
    override suspend fun allTransfers(): List<TransferEntity> {
        val _sql: String = "SELECT * FROM transfers"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfBlobId: Int = getColumnIndexOrThrow(_stmt, "blobId")
                val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfBytesDone: Int = getColumnIndexOrThrow(_stmt, "bytesDone")
                val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
                val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "fileKey")
                val _columnIndexOfCipherSha256: Int = getColumnIndexOrThrow(_stmt, "cipherSha256")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _result: MutableList<TransferEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: TransferEntity
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpBlobId: String
                    _tmpBlobId = _stmt.getText(_columnIndexOfBlobId)
                    val _tmpUpload: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfUpload).toInt()
                    _tmpUpload = _tmp != 0
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpBytesDone: Long
                    _tmpBytesDone = _stmt.getLong(_columnIndexOfBytesDone)
                    val _tmpTotalBytes: Long
                    _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
                    val _tmpFileKey: ByteArray?
                    if (_stmt.isNull(_columnIndexOfFileKey)) {
                        _tmpFileKey = null
                    } else {
                        _tmpFileKey = _stmt.getBlob(_columnIndexOfFileKey)
                    }
                    val _tmpCipherSha256: String?
                    if (_stmt.isNull(_columnIndexOfCipherSha256)) {
                        _tmpCipherSha256 = null
                    } else {
                        _tmpCipherSha256 = _stmt.getText(_columnIndexOfCipherSha256)
                    }
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    _item =
                        TransferEntity(_tmpMessageId,_tmpBlobId,_tmpUpload,_tmpState,_tmpBytesDone,_tmpTotalBytes,_tmpFileKey,_tmpCipherSha256,_tmpLocalPath)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits all calls, newest startedAtMs first. Calls with equal startedAtMs have no tie-breaker,
     * so their order relative to each other is not fixed.
     */
    override fun observeCalls(): Flow<List<CallEntity>> {
        val _sql: String = "SELECT * FROM calls ORDER BY startedAtMs DESC"
        return createFlow(__db, false, arrayOf("calls")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
                val _columnIndexOfPeerUserIds: Int = getColumnIndexOrThrow(_stmt, "peerUserIds")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfVideo: Int = getColumnIndexOrThrow(_stmt, "video")
                val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
                val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _result: MutableList<CallEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CallEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCallId: String
                    _tmpCallId = _stmt.getText(_columnIndexOfCallId)
                    val _tmpPeerUserIds: String
                    // peerUserIds is read as one String; it is not split here.
                    _tmpPeerUserIds = _stmt.getText(_columnIndexOfPeerUserIds)
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpVideo: Boolean
                    // video is an integer flag: non-zero is true.
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfVideo).toInt()
                    _tmpVideo = _tmp != 0
                    val _tmpOutcome: String
                    _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
                    val _tmpStartedAtMs: Long
                    _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
                    val _tmpDurationSec: Long
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
                    _item =
                        CallEntity(_tmpId,_tmpCallId,_tmpPeerUserIds,_tmpOutgoing,_tmpVideo,_tmpOutcome,_tmpStartedAtMs,_tmpDurationSec)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same mapping as observeCalls but without its ORDER BY, so rows come back in whatever order
     * SQLite returns.
     */
    override suspend fun allCalls(): List<CallEntity> {
        val _sql: String = "SELECT * FROM calls"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
                val _columnIndexOfPeerUserIds: Int = getColumnIndexOrThrow(_stmt, "peerUserIds")
                val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
                val _columnIndexOfVideo: Int = getColumnIndexOrThrow(_stmt, "video")
                val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
                val _columnIndexOfStartedAtMs: Int = getColumnIndexOrThrow(_stmt, "startedAtMs")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _result: MutableList<CallEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CallEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCallId: String
                    _tmpCallId = _stmt.getText(_columnIndexOfCallId)
                    val _tmpPeerUserIds: String
                    _tmpPeerUserIds = _stmt.getText(_columnIndexOfPeerUserIds)
                    val _tmpOutgoing: Boolean
                    _tmpOutgoing = _stmt.getLong(_columnIndexOfOutgoing).toInt() != 0
                    val _tmpVideo: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfVideo).toInt()
                    _tmpVideo = _tmp != 0
                    val _tmpOutcome: String
                    _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
                    val _tmpStartedAtMs: Long
                    _tmpStartedAtMs = _stmt.getLong(_columnIndexOfStartedAtMs)
                    val _tmpDurationSec: Long
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
                    _item =
                        CallEntity(_tmpId,_tmpCallId,_tmpPeerUserIds,_tmpOutgoing,_tmpVideo,_tmpOutcome,_tmpStartedAtMs,_tmpDurationSec)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the row for k inside a write transaction; an absent key deletes nothing and raises
     * no error. kv observers re-run after the commit.
     */
    override suspend fun deleteValue(k: String) {
        val _sql: String = "DELETE FROM kv WHERE k = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, k)
                // A DELETE returns no rows, so one step() runs it to completion and its result is
                // ignored.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same LIKE 'secret.%' match as secretCount, including its case-insensitive ASCII
     * matching, so once this commits, secretCount() returns 0 until another matching key is
     * written.
     */
    override suspend fun deleteSecrets() {
        val _sql: String = "DELETE FROM kv WHERE k LIKE 'secret.%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the group with this groupId; no match is not an error, and observeGroups collectors
     * re-run afterward.
     */
    override suspend fun deleteGroup(id: String) {
        val _sql: String = "DELETE FROM groups WHERE groupId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The statement deletes from chats only; clearChat is the separate call that deletes a chat's
     * messages.
     */
    override suspend fun deleteChat(id: String) {
        val _sql: String = "DELETE FROM chats WHERE chatId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every message whose id is in the list, in one statement and one transaction.
     */
    override suspend fun deleteMessages(ids: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM messages WHERE id IN (")
        val _inputSize: Int = ids.size
        // appendPlaceholders writes one ? per id, separated by commas, e.g. 3 ids give DELETE FROM
        // messages WHERE id IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        // The SQL is built before a connection is taken, and its placeholder count equals
        // ids.size, which is what lets the loop below fill every slot. The list must stay within
        // SQLite's limit on bound parameters for prepare to succeed.
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Binds the ids in list order to positions 1 to n; a duplicate id is harmless
                // because IN matches each row once. An empty list gives IN (), which SQLite
                // accepts and which matches no row.
                for (_item: String in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every message of one chat, but the chat's row stays; feed, feedIds and lastMessage
     * for that chat then return nothing.
     */
    override suspend fun clearChat(chatId: String) {
        val _sql: String = "DELETE FROM messages WHERE chatId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, chatId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes one outbox item by its own id, not by messageId; an unknown id is a no-op.
     */
    override suspend fun removeOutbox(id: String) {
        val _sql: String = "DELETE FROM outbox WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The id is matched against messageId, the same key observeTransfer uses, so a collector
     * watching that message emits null after this commits.
     */
    override suspend fun deleteTransfer(id: String) {
        val _sql: String = "DELETE FROM transfers WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every kv row, the secret.-prefixed ones included, so it covers what deleteSecrets
     * does and more.
     */
    override suspend fun clearValues() {
        val _sql: String = "DELETE FROM kv"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Each clear runs in its own transaction, so a series of clears commits table by table rather
     * than all at once.
     */
    override suspend fun clearUsers() {
        val _sql: String = "DELETE FROM users"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties groups; observeGroups collectors then emit an empty list.
     */
    override suspend fun clearGroups() {
        val _sql: String = "DELETE FROM groups"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties chats without touching messages; clearMessages is a separate call.
     */
    override suspend fun clearChats() {
        val _sql: String = "DELETE FROM chats"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes messages of every chat in one statement; observeMessage collectors emit null
     * afterward.
     */
    override suspend fun clearMessages() {
        val _sql: String = "DELETE FROM messages"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties the outbox, so outbox() returns an empty list until new items are upserted.
     */
    override suspend fun clearOutbox() {
        val _sql: String = "DELETE FROM outbox"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties transfers; every observeTransfer collector re-queries and emits null.
     */
    override suspend fun clearTransfers() {
        val _sql: String = "DELETE FROM transfers"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties calls; observeCalls collectors then emit an empty list.
     */
    override suspend fun clearCalls() {
        val _sql: String = "DELETE FROM calls"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns an empty list because no column needs a type converter: each one is read and written
     * directly as text, integer or blob through the statement getters and binders.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
