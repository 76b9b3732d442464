package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat's local state: unread count, mute, last activity and draft. */
@Entity(tableName = "chats")
public class ChatEntity(
  @PrimaryKey
  public val chatId: String,
  public val unreadCount: Int,
  public val mutedUntilMs: Long?,
  public val lastActivityMs: Long,
  public val draft: String?,
)
