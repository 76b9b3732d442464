/*
 * Declares the Room data-access interface for the app's local store, which holds chats, messages,
 * groups, users, calls, transfers, an outbox queue and a key/value table. Methods returning Flow
 * emit again whenever their table changes, while suspend methods read or write once. Each @Upsert
 * method inserts new rows and replaces rows whose primary key already exists. The message reads
 * share FEED_ORDER, so lastMessage, feedIds, feed and search all list messages in the same order.
 * No method here spans tables, so wiping the whole store takes one clear call per table.
 */
package dev.syvanex.zvonilka.app.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface StoreDao {
  // chats
  @Query("SELECT * FROM chats") fun observeChats(): Flow<List<ChatEntity>>
  @Query("SELECT * FROM chats") suspend fun allChats(): List<ChatEntity>
  /**
   * Returns null when no chat has this id.
   */
  @Query("SELECT * FROM chats WHERE chatId = :id") suspend fun chat(id: String): ChatEntity?
  @Upsert suspend fun upsertChats(chats: List<ChatEntity>)
  @Query("DELETE FROM chats") suspend fun clearChats()
  /**
   * Removes only the chat row; that chat's messages stay until clearChat is called with the same
   * id.
   */
  @Query("DELETE FROM chats WHERE chatId = :id") suspend fun deleteChat(id: String)

  // messages
  @Upsert suspend fun upsertMessages(messages: List<MessageEntity>)
  @Query("SELECT * FROM messages") suspend fun allMessages(): List<MessageEntity>
  /**
   * The feed order with LIMIT 1 picks the first message of the feed, and this returns null when
   * the chat has none.
   */
  @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY $FEED_ORDER LIMIT 1") suspend fun lastMessage(chatId: String): MessageEntity?

  @Query("SELECT * FROM messages WHERE id = :id") suspend fun message(id: String): MessageEntity?
  @Query("SELECT * FROM messages WHERE id = :id") fun observeMessage(id: String): Flow<MessageEntity?>
  @Query("DELETE FROM messages WHERE id IN (:ids)") suspend fun deleteMessages(ids: List<String>)
  /**
   * Uses the same filter and ORDER BY as feed, so at the same moment index i here is the id of the
   * i-th row that feed pages through.
   */
  @Query("SELECT id FROM messages WHERE chatId = :chatId ORDER BY $FEED_ORDER") suspend fun feedIds(chatId: String): List<String>
  /**
   * Deletes the chat's messages but keeps its row in chats.
   */
  @Query("DELETE FROM messages WHERE chatId = :chatId") suspend fun clearChat(chatId: String)
  @Query("DELETE FROM messages") suspend fun clearMessages()
  @Query(
    "SELECT $MESSAGE_COLUMNS FROM messages WHERE chatId = :chatId ORDER BY $FEED_ORDER",
  )
  /**
   * Rows come in the feed order (unsent first, then newest). The columns follow the StoredMessage
   * constructor, which MessageFeedPagingSource reads by position.
   */
  fun feed(chatId: String): PagingSource<Int, StoredMessage>

  // groups
  @Query("SELECT * FROM groups") fun observeGroups(): Flow<List<GroupEntity>>
  @Query("SELECT * FROM groups") suspend fun allGroups(): List<GroupEntity>
  @Query("SELECT * FROM groups WHERE groupId = :id") suspend fun group(id: String): GroupEntity?
  @Upsert suspend fun upsertGroups(groups: List<GroupEntity>)
  @Query("DELETE FROM groups") suspend fun clearGroups()
  /**
   * Like deleteChat, this touches only the groups table.
   */
  @Query("DELETE FROM groups WHERE groupId = :id") suspend fun deleteGroup(id: String)

  // users
  @Query("SELECT * FROM users") fun observeUsers(): Flow<List<UserEntity>>
  @Query("SELECT * FROM users") suspend fun allUsers(): List<UserEntity>
  @Query("SELECT * FROM users WHERE userId = :id") suspend fun user(id: String): UserEntity?
  @Upsert suspend fun upsertUsers(users: List<UserEntity>)
  @Query("DELETE FROM users") suspend fun clearUsers()

  // calls
  @Query("SELECT * FROM calls ORDER BY startedAtMs DESC") fun observeCalls(): Flow<List<CallEntity>>
  /**
   * Unlike observeCalls, this has no ORDER BY, so row order is not fixed.
   */
  @Query("SELECT * FROM calls") suspend fun allCalls(): List<CallEntity>
  @Upsert suspend fun upsertCalls(items: List<CallEntity>)
  @Query("DELETE FROM calls") suspend fun clearCalls()

  // transfers
  @Query("SELECT * FROM transfers WHERE messageId = :id") fun observeTransfer(id: String): Flow<TransferEntity?>
  @Query("SELECT * FROM transfers") suspend fun allTransfers(): List<TransferEntity>
  @Upsert suspend fun upsertTransfers(items: List<TransferEntity>)
  /**
   * Transfers are keyed by messageId, so this removes the transfer attached to that message.
   */
  @Query("DELETE FROM transfers WHERE messageId = :id") suspend fun deleteTransfer(id: String)
  @Query("DELETE FROM transfers") suspend fun clearTransfers()

  // offline send queue, oldest first
  @Query("SELECT * FROM outbox ORDER BY createdAtMs, id") suspend fun outbox(): List<OutboxEntity>
  /**
   * An item upserted again with the same id keeps its place by its createdAtMs; outbox() breaks
   * ties on equal timestamps by id.
   */
  @Upsert suspend fun upsertOutbox(items: List<OutboxEntity>)
  @Query("DELETE FROM outbox WHERE id = :id") suspend fun removeOutbox(id: String)
  @Query("DELETE FROM outbox") suspend fun clearOutbox()

  // key/value store
  @Query("SELECT v FROM kv WHERE k = :k") fun observeValue(k: String): Flow<ByteArray?>
  /**
   * Returns null when the key is absent.
   */
  @Query("SELECT v FROM kv WHERE k = :k") suspend fun value(k: String): ByteArray?
  @Upsert suspend fun putValue(e: KvEntity)
  @Query("DELETE FROM kv WHERE k = :k") suspend fun deleteValue(k: String)
  /**
   * SQLite's LIKE ignores ASCII case by default, so keys starting with "SECRET." are counted as
   * well.
   */
  @Query("SELECT COUNT(*) FROM kv WHERE k LIKE 'secret.%'") suspend fun secretCount(): Int
  @Query("SELECT * FROM kv") suspend fun allValues(): List<KvEntity>
  /**
   * Uses the same pattern as secretCount, so it removes exactly the rows that were counted.
   */
  @Query("DELETE FROM kv WHERE k LIKE 'secret.%'") suspend fun deleteSecrets()
  /**
   * Also removes the secret.* entries, so deleteSecrets need not run first.
   */
  @Query("DELETE FROM kv") suspend fun clearValues()

  // text search within one chat
  @Query(
    "SELECT * FROM messages WHERE chatId = :chatId " +
      "AND textKey LIKE '%' || :pattern || '%' ESCAPE '\\' ORDER BY $FEED_ORDER",
  )
  /**
   * The pattern is matched anywhere in textKey; the caller lowercases it and escapes %, _ and \
   * with a backslash.
   */
  suspend fun search(chatId: String, pattern: String): List<MessageEntity>
}
