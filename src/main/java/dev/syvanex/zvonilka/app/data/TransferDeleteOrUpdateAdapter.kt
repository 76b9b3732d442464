/*
 * Rewrites one row of transfers from a TransferEntity, keyed by messageId: createQuery supplies an
 * UPDATE over nine columns, and bind fills ten placeholders, the last repeating messageId for the
 * WHERE clause.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TransferDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<TransferEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `transfers` SET `messageId` = ?,`blobId` = ?,`upload` = ?,`state` = ?,`bytesDone` = ?,`totalBytes` = ?,`fileKey` = ?,`cipherSha256` = ?,`localPath` = ? WHERE `messageId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: TransferEntity) {
    statement.bindText(1, entity.messageId)
    statement.bindText(2, entity.blobId)
    // upload is stored as 1 or 0.
    val _tmp: Int = if (entity.upload) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindText(4, entity.state)
    statement.bindLong(5, entity.bytesDone)
    statement.bindLong(6, entity.totalBytes)
    // fileKey, cipherSha256 and localPath may be null, and each then binds SQL NULL; a present
    // fileKey binds as a blob.
    val _tmpFileKey: ByteArray? = entity.fileKey
    if (_tmpFileKey == null) {
      statement.bindNull(7)
    } else {
      statement.bindBlob(7, _tmpFileKey)
    }
    val _tmpCipherSha256: String? = entity.cipherSha256
    if (_tmpCipherSha256 == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpCipherSha256)
    }
    val _tmpLocalPath: String? = entity.localPath
    if (_tmpLocalPath == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLocalPath)
    }
    // A messageId with no matching row updates nothing.
    statement.bindText(10, entity.messageId)
  }
}
