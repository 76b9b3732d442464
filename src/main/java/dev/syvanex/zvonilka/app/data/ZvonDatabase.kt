package dev.syvanex.zvonilka.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Columns selected for feed rows; MessageFeedPagingSource reads them by position, so this order is part
 * of its contract.
 */
internal const val MESSAGE_COLUMNS: String =
  "id, chatId, authorUserId, outgoing, serverTs, localTs, status, kind, text, body, replyTo, forwardedFrom, edited"

// unsent messages (null serverTs) come first, then newest by server time, then by local time
internal const val FEED_ORDER: String =
  "(serverTs IS NULL) DESC, serverTs DESC, localTs DESC"

/** The app's Room database; its implementation is the checked-in [ZvonDatabase_Impl]. */
@Database(
  entities = [
    KvEntity::class, UserEntity::class, GroupEntity::class, ChatEntity::class,
    MessageEntity::class, OutboxEntity::class, TransferEntity::class, CallEntity::class,
  ],
  version = 1,
  exportSchema = false,
)
public abstract class ZvonDatabase : RoomDatabase() {
  public abstract fun dao(): StoreDao

  public companion object {
    public fun open(context: Context): ZvonDatabase =
      Room.databaseBuilder(context.applicationContext, ZvonDatabase::class.java, "zvonilka.db").build()
  }
}
