/*
 * Writes a MessageEntity as a new messages row. createQuery lists fourteen columns and bind fills
 * placeholders 1 to 14 in that same order, so a column added to one must go to the same position
 * in the other. Nullable fields are bound as SQL NULL when they are absent.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MessageInsertAdapter : EntityInsertAdapter<MessageEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `messages` (`id`,`chatId`,`authorUserId`,`outgoing`,`serverTs`,`localTs`,`status`,`kind`,`text`,`textKey`,`body`,`replyTo`,`forwardedFrom`,`edited`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.chatId)
    val _tmpAuthorUserId: String? = entity.authorUserId
    if (_tmpAuthorUserId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpAuthorUserId)
    }
    // outgoing and edited are stored as 1 or 0, which the feed reader turns back into a Boolean
    // with nonzero meaning true.
    val _tmp: Int = if (entity.outgoing) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    val _tmpServerTs: Long? = entity.serverTs
    // A null serverTs is stored as NULL, which FEED_ORDER sorts ahead of every message that has a
    // server time.
    if (_tmpServerTs == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpServerTs)
    }
    // localTs is always bound and serves as the last tiebreak in FEED_ORDER.
    statement.bindLong(6, entity.localTs)
    statement.bindText(7, entity.status)
    statement.bindText(8, entity.kind)
    val _tmpText: String? = entity.text
    if (_tmpText == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpText)
    }
    // textKey is written here but is not among MESSAGE_COLUMNS, so feed pages never read it back.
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
  }
}
