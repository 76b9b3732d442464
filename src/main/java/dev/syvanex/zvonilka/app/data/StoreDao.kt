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
  @Query("SELECT * FROM chats ORDER BY updated DESC") fun observeChats(): Flow<List<ChatEntity>>
  @Query("SELECT * FROM chats") suspend fun allChats(): List<ChatEntity>
  @Query("SELECT * FROM chats WHERE id = :id") suspend fun chat(id: String): ChatEntity?
  @Upsert suspend fun upsertChats(chats: List<ChatEntity>)
  @Query("DELETE FROM chats") suspend fun clearChats()
  @Query("DELETE FROM chats WHERE id = :id") suspend fun deleteChat(id: String)

  // messages
  @Upsert suspend fun upsertMessages(messages: List<MessageEntity>)
  @Query("SELECT * FROM messages ORDER BY ts") suspend fun allMessages(): List<MessageEntity>
  /**
   * The ORDER BY ts DESC LIMIT 1 picks the newest message, and this returns null when the chat has
   * none.
   */
  @Query("SELECT * FROM messages WHERE chat_id = :chatId ORDER BY ts DESC LIMIT 1") suspend fun lastMessage(chatId: String): MessageEntity?

  @Query("SELECT * FROM messages WHERE id = :id") suspend fun message(id: String): MessageEntity?
  @Query("SELECT * FROM messages WHERE id = :id") fun observeMessage(id: String): Flow<MessageEntity?>
  /**
   * Room expands the list into one bound parameter per id, so a very large list can go past
   * SQLite's limit on host parameters.
   */
  @Query("DELETE FROM messages WHERE id IN (:ids)") suspend fun deleteMessages(ids: List<String>)
  @Query("SELECT id FROM messages WHERE chat_id = :chatId") suspend fun feedIds(chatId: String): List<String>
  @Query("DELETE FROM messages WHERE chat_id = :chatId") suspend fun clearChat(chatId: String)
  @Query("DELETE FROM messages") suspend fun clearMessages()
  @Query(
    "SELECT id, chat_id AS chatId, sender, ts, kind, text, file_name AS fileName, file_mime AS fileMime, file_size AS fileSize, file_id AS fileId, reactions, editedAt, deleted, reply_to AS replyTo, pending, failed FROM messages WHERE chat_id = :chatId ORDER BY ts DESC, id DESC",
  )
  /**
   * Rows come newest first, with id DESC breaking ties between messages that share a ts, so paging
   * keeps a stable order across loads. The columns are aliased to the StoredMessage property names
   * so Room can map them, which means a renamed column must be renamed in this list too.
   */
  fun feed(chatId: String): PagingSource<Int, StoredMessage>

  // groups
  @Query("SELECT * FROM groups ORDER BY created DESC") fun observeGroups(): Flow<List<GroupEntity>>
  @Query("SELECT * FROM groups WHERE id = :id") suspend fun group(id: String): GroupEntity?
  @Upsert suspend fun upsertGroups(groups: List<GroupEntity>)
  @Query("DELETE FROM groups") suspend fun clearGroups()
  @Query("DELETE FROM groups WHERE id = :id") suspend fun deleteGroup(id: String)

  // users
  @Query("SELECT * FROM users") fun observeUsers(): Flow<List<UserEntity>>
  @Query("SELECT * FROM users") suspend fun allUsers(): List<UserEntity>
  @Query("SELECT * FROM users WHERE id = :id") suspend fun user(id: String): UserEntity?
  @Upsert suspend fun upsertUsers(users: List<UserEntity>)
  @Query("DELETE FROM users") suspend fun clearUsers()

  // calls
  @Query("SELECT * FROM calls ORDER BY started DESC") fun observeCalls(): Flow<List<CallEntity>>
  @Query("SELECT * FROM calls") suspend fun allCalls(): List<CallEntity>
  @Upsert suspend fun upsertCalls(items: List<CallEntity>)
  @Query("DELETE FROM calls") suspend fun clearCalls()

  // transfers
  @Query("SELECT * FROM transfers WHERE id = :id") fun observeTransfer(id: String): Flow<TransferEntity?>
  @Query("SELECT * FROM transfers") suspend fun allTransfers(): List<TransferEntity>
  @Upsert suspend fun upsertTransfers(items: List<TransferEntity>)
  @Query("DELETE FROM transfers WHERE id = :id") suspend fun deleteTransfer(id: String)
  @Query("DELETE FROM transfers") suspend fun clearTransfers()

  // offline send queue, oldest first
  @Query("SELECT * FROM outbox ORDER BY seq") suspend fun outbox(): List<OutboxEntity>
  @Upsert suspend fun upsertOutbox(items: List<OutboxEntity>)
  @Query("DELETE FROM outbox WHERE id = :id") suspend fun removeOutbox(id: String)
  @Query("DELETE FROM outbox") suspend fun clearOutbox()

  // key/value store
  @Query("SELECT v FROM kv WHERE k = :k") fun observeValue(k: String): Flow<ByteArray?>
  @Query("SELECT v FROM kv WHERE k = :k") suspend fun value(k: String): ByteArray?
  @Upsert suspend fun putValue(e: KvEntity)
  @Query("DELETE FROM kv WHERE k = :k") suspend fun deleteValue(k: String)
  /**
   * The LIKE prefix here must stay the same as the one in deleteSecrets, or the count will not
   * match what gets removed.
   */
  @Query("SELECT COUNT(*) FROM kv WHERE k LIKE 'secret:%'") suspend fun secretCount(): Int
  @Query("SELECT * FROM kv") suspend fun allValues(): List<KvEntity>
  @Query("DELETE FROM kv WHERE k LIKE 'secret:%'") suspend fun deleteSecrets()
  @Query("DELETE FROM kv") suspend fun clearValues()

  // text search within one chat
  @Query(
    "SELECT * FROM messages WHERE chat_id = :chatId " +
      "AND text LIKE :pattern ORDER BY ts DESC",
  )
  /**
   * The pattern is used as given, so the caller must add the % wildcards itself. A % or _ inside
   * the user's text will also act as a wildcard.
   */
  suspend fun search(chatId: String, pattern: String): List<MessageEntity>
}
