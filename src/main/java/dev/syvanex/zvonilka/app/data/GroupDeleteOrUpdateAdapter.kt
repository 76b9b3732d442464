/*
 * Rewrites one row of the groups table from a GroupEntity: createQuery supplies an UPDATE over all
 * ten columns, and bind fills its eleven placeholders in column order, with groupId repeated last
 * for the WHERE clause.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class GroupDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<GroupEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `groups` SET `groupId` = ?,`name` = ?,`avatarBlobId` = ?,`avatarKey` = ?,`avatarSha256` = ?,`avatarPath` = ?,`members` = ?,`isMember` = ?,`createdAtMs` = ?,`updatedAtMs` = ? WHERE `groupId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
    statement.bindText(1, entity.groupId)
    statement.bindText(2, entity.name)
    // Each nullable avatar field is read once into a local so it can be checked and then bound; a
    // null binds SQL NULL, and the byte-array key otherwise binds as a blob.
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
    // isMember goes in as 1 or 0.
    val _tmp: Int = if (entity.isMember) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindLong(9, entity.createdAtMs)
    statement.bindLong(10, entity.updatedAtMs)
    // The entity's own groupId picks the row, and position 1 sets it to the same value; a groupId
    // not in the table updates nothing.
    statement.bindText(11, entity.groupId)
  }
}
