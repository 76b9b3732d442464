/*
 * Writes a ChatEntity as a new chats row: createQuery gives an INSERT with five placeholders, and
 * bind fills them in the same column order.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ChatInsertAdapter : EntityInsertAdapter<ChatEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `chats` (`chatId`,`unreadCount`,`mutedUntilMs`,`lastActivityMs`,`draft`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
    statement.bindText(1, entity.chatId)
    // unreadCount is an Int, widened to Long for bindLong.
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
  }
}
