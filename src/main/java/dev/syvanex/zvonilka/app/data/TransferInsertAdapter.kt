/*
 * Adds one TransferEntity as a new row of transfers: createQuery gives the nine-column INSERT, and
 * bind fills positions 1 to 9 in that order, so the column list and the bind indexes must stay in
 * step.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TransferInsertAdapter() : EntityInsertAdapter<TransferEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `transfers` (`messageId`,`blobId`,`upload`,`state`,`bytesDone`,`totalBytes`,`fileKey`,`cipherSha256`,`localPath`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TransferEntity) {
    statement.bindText(1, entity.messageId)
    statement.bindText(2, entity.blobId)
    // upload is stored as 1 or 0.
    val _tmp: Int = if (entity.upload) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindText(4, entity.state)
    statement.bindLong(5, entity.bytesDone)
    statement.bindLong(6, entity.totalBytes)
    // The last three fields are optional; each null binds SQL NULL, and fileKey otherwise binds as
    // a blob.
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
  }
}
