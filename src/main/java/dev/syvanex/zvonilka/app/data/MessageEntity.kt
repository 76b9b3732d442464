package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A message row; textKey is the lowercased text that search matches against. */
@Entity(tableName = "messages", indices = [Index("chatId")])
public class MessageEntity(
  @PrimaryKey
  public val id: String,
  public val chatId: String,
  public val authorUserId: String?,
  public val outgoing: Boolean,
  public val serverTs: Long?,
  public val localTs: Long,
  public val status: String,
  public val kind: String,
  public val text: String?,
  public val textKey: String?,
  public val body: String,
  public val replyTo: String?,
  public val forwardedFrom: String?,
  public val edited: Boolean,
)
