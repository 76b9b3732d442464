/*
 * Rewrites one row of the calls table from a CallEntity: createQuery supplies an UPDATE over all
 * eight columns, and bind fills its nine placeholders in that same column order.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class CallDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<CallEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `calls` SET `id` = ?,`callId` = ?,`peerUserIds` = ?,`outgoing` = ?,`video` = ?,`outcome` = ?,`startedAtMs` = ?,`durationSec` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.callId)
    statement.bindText(3, entity.peerUserIds)
    // Booleans are stored as 1 or 0; for example, outgoing = true and video = false bind 1 at
    // position 4 and 0 at position 5.
    val _tmp: Int = if (entity.outgoing) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    val _tmp_1: Int = if (entity.video) 1 else 0
    statement.bindLong(5, _tmp_1.toLong())
    statement.bindText(6, entity.outcome)
    statement.bindLong(7, entity.startedAtMs)
    statement.bindLong(8, entity.durationSec)
    // The repeated id selects the row, so the key stays the same, and an id not in the table
    // updates nothing.
    statement.bindText(9, entity.id)
  }
}
