/*
 * Adds one CallEntity as a new row of calls: createQuery gives the eight-column INSERT, and bind
 * fills positions 1 to 8 in the same order, so the two lists must change together.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CallInsertAdapter() : EntityInsertAdapter<CallEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `calls` (`id`,`callId`,`peerUserIds`,`outgoing`,`video`,`outcome`,`startedAtMs`,`durationSec`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.callId)
    statement.bindText(3, entity.peerUserIds)
    // Flags become 1 or 0 because SQLite stores them as integers.
    val _tmp: Int = if (entity.outgoing) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    val _tmp_1: Int = if (entity.video) 1 else 0
    statement.bindLong(5, _tmp_1.toLong())
    statement.bindText(6, entity.outcome)
    statement.bindLong(7, entity.startedAtMs)
    statement.bindLong(8, entity.durationSec)
  }
}
