/*
 * Rewrites one row of outbox from an OutboxEntity: createQuery supplies an UPDATE over seven
 * columns, and bind fills eight placeholders, the last repeating id for the WHERE clause.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class OutboxDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<OutboxEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `outbox` SET `id` = ?,`messageId` = ?,`chatId` = ?,`job` = ?,`attempts` = ?,`createdAtMs` = ?,`nextAttemptAtMs` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
    statement.bindText(1, entity.id)
    // messageId and chatId may be null, and each then binds SQL NULL.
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
    // attempts is an Int widened to a long for binding.
    statement.bindLong(5, entity.attempts.toLong())
    statement.bindLong(6, entity.createdAtMs)
    statement.bindLong(7, entity.nextAttemptAtMs)
    statement.bindText(8, entity.id)
  }
}
