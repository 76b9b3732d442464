/*
 * Adds one OutboxEntity as a new row of outbox: createQuery gives the seven-column INSERT, and
 * bind fills positions 1 to 7 in the same order.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class OutboxInsertAdapter() : EntityInsertAdapter<OutboxEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `outbox` (`id`,`messageId`,`chatId`,`job`,`attempts`,`createdAtMs`,`nextAttemptAtMs`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
    statement.bindText(1, entity.id)
    // A null messageId or chatId binds SQL NULL.
    val _tmpMessageId: String? = entity.messageId
    if (_tmpMessageId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpMessageId)
    }
    val _tmpChatId: String? = entity.chatId
    if (_tmpChatId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpChatId)
    }
    statement.bindText(4, entity.job)
    // attempts is an Int, widened because binding takes a long.
    statement.bindLong(5, entity.attempts.toLong())
    statement.bindLong(6, entity.createdAtMs)
    statement.bindLong(7, entity.nextAttemptAtMs)
  }
}
