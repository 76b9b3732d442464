/*
 * Adds one KvEntity to kv, binding the text key k at position 1 and the byte-array value v as a
 * blob at position 2.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class KvInsertAdapter() : EntityInsertAdapter<KvEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `kv` (`k`,`v`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: KvEntity) {
    statement.bindText(1, entity.k)
    statement.bindBlob(2, entity.v)
  }
}
