/*
 * Turns a ChatEntity into an UPDATE of its chats row: createQuery gives six placeholders, and bind
 * fills the five SET values in column order, then chatId again for the WHERE key.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class ChatDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<ChatEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `chats` SET `chatId` = ?,`unreadCount` = ?,`mutedUntilMs` = ?,`lastActivityMs` = ?,`draft` = ? WHERE `chatId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
    statement.bindText(1, entity.chatId)
    statement.bindLong(2, entity.unreadCount.toLong())
    val _tmpMutedUntilMs: Long? = entity.mutedUntilMs
    // A null mutedUntilMs or draft is bound as SQL NULL.
    if (_tmpMutedUntilMs == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpMutedUntilMs)
    }
    statement.bindLong(4, entity.lastActivityMs)
    val _tmpDraft: String? = entity.draft
    if (_tmpDraft == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDraft)
    }
    // Placeholder 6 picks the row, so an entity whose chatId has no row changes nothing.
    statement.bindText(6, entity.chatId)
  }
}
