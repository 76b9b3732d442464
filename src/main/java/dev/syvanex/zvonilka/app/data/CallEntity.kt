package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A call log row; peerUserIds is JSON array text. */
@Entity(tableName = "calls")
public class CallEntity(
  @PrimaryKey
  public val id: String,
  public val callId: String,
  public val peerUserIds: String,
  public val outgoing: Boolean,
  public val video: Boolean,
  public val outcome: String,
  public val startedAtMs: Long,
  public val durationSec: Long,
)
