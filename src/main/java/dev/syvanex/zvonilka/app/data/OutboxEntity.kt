package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued job of the offline send queue, with its attempts and next attempt time. */
@Entity(tableName = "outbox")
public class OutboxEntity(
  @PrimaryKey
  public val id: String,
  public val messageId: String?,
  public val chatId: String?,
  public val job: String,
  public val attempts: Int,
  public val createdAtMs: Long,
  public val nextAttemptAtMs: Long,
)
