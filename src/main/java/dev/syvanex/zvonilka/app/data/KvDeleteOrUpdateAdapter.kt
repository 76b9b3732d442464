/*
 * Rewrites one row of kv from a KvEntity: bind sets k and v, then binds k again at position 3 so
 * the WHERE clause matches the existing row.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class KvDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<KvEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `kv` SET `k` = ?,`v` = ? WHERE `k` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: KvEntity) {
    statement.bindText(1, entity.k)
    statement.bindBlob(2, entity.v)
    statement.bindText(3, entity.k)
  }
}
