/*
 * Rewrites one row of messages from a MessageEntity: createQuery supplies an UPDATE over fourteen
 * columns, and bind fills its fifteen placeholders in that column order, with id repeated last to
 * select the row.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class MessageDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `messages` SET `id` = ?,`chatId` = ?,`authorUserId` = ?,`outgoing` = ?,`serverTs` = ?,`localTs` = ?,`status` = ?,`kind` = ?,`text` = ?,`textKey` = ?,`body` = ?,`replyTo` = ?,`forwardedFrom` = ?,`edited` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.chatId)
    // Each nullable field is copied to a local, then bound as SQL NULL when null and as its value
    // otherwise; the same pattern covers serverTs, text, textKey, replyTo and forwardedFrom.
    val _tmpAuthorUserId: String? = entity.authorUserId
    if (_tmpAuthorUserId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpAuthorUserId)
    }
    // outgoing and edited are stored as 1 or 0.
    val _tmp: Int = if (entity.outgoing) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    val _tmpServerTs: Long? = entity.serverTs
    if (_tmpServerTs == null) {
      statement.bindNull(5)
    } else {
      // A present serverTs binds as an integer, while a missing one stays NULL; localTs, by
      // contrast, is always bound.
      statement.bindLong(5, _tmpServerTs)
    }
    statement.bindLong(6, entity.localTs)
    statement.bindText(7, entity.status)
    statement.bindText(8, entity.kind)
    val _tmpText: String? = entity.text
    if (_tmpText == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpText)
    }
    val _tmpTextKey: String? = entity.textKey
    if (_tmpTextKey == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpTextKey)
    }
    statement.bindText(11, entity.body)
    val _tmpReplyTo: String? = entity.replyTo
    if (_tmpReplyTo == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpReplyTo)
    }
    val _tmpForwardedFrom: String? = entity.forwardedFrom
    if (_tmpForwardedFrom == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpForwardedFrom)
    }
    val _tmp_1: Int = if (entity.edited) 1 else 0
    statement.bindLong(14, _tmp_1.toLong())
    // Matching on the entity's own id, which position 1 also sets, leaves the key unchanged.
    statement.bindText(15, entity.id)
  }
}
