/*
 * Adds one GroupEntity as a new row of groups: createQuery gives the ten-column INSERT, and bind
 * fills positions 1 to 10 in that order, so a column added to one must be added to the other at
 * the same index.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class GroupInsertAdapter() : EntityInsertAdapter<GroupEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `groups` (`groupId`,`name`,`avatarBlobId`,`avatarKey`,`avatarSha256`,`avatarPath`,`members`,`isMember`,`createdAtMs`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
    statement.bindText(1, entity.groupId)
    statement.bindText(2, entity.name)
    // The four avatar fields may be null; each null binds SQL NULL, and the byte-array key
    // otherwise binds as a blob.
    val _tmpAvatarBlobId: String? = entity.avatarBlobId
    if (_tmpAvatarBlobId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpAvatarBlobId)
    }
    val _tmpAvatarKey: ByteArray? = entity.avatarKey
    if (_tmpAvatarKey == null) {
      statement.bindNull(4)
    } else {
      statement.bindBlob(4, _tmpAvatarKey)
    }
    val _tmpAvatarSha256: String? = entity.avatarSha256
    if (_tmpAvatarSha256 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpAvatarSha256)
    }
    val _tmpAvatarPath: String? = entity.avatarPath
    if (_tmpAvatarPath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpAvatarPath)
    }
    statement.bindText(7, entity.members)
    // isMember is stored as 1 or 0.
    val _tmp: Int = if (entity.isMember) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindLong(9, entity.createdAtMs)
    statement.bindLong(10, entity.updatedAtMs)
  }
}
