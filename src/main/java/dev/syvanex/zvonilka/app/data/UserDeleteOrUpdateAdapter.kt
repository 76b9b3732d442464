/*
 * Rewrites one row of users from a UserEntity: createQuery supplies an UPDATE over twelve columns,
 * and bind fills thirteen placeholders in that column order, the last repeating userId so the
 * WHERE clause matches the existing row.
 */
package dev.syvanex.zvonilka.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class UserDeleteOrUpdateAdapter() : EntityDeleteOrUpdateAdapter<UserEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `users` SET `userId` = ?,`nickname` = ?,`isAdmin` = ?,`status` = ?,`deviceId` = ?,`x25519` = ?,`ed25519` = ?,`avatarBlobId` = ?,`avatarKey` = ?,`avatarSha256` = ?,`avatarPath` = ?,`updatedAtMs` = ? WHERE `userId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
    statement.bindText(1, entity.userId)
    statement.bindText(2, entity.nickname)
    // isAdmin is stored as 1 or 0.
    val _tmp: Int = if (entity.isAdmin) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindText(4, entity.status)
    // From here to position 11 every field is nullable: each is read once into a local and bound
    // as SQL NULL when null; otherwise it binds as text, or as a blob for the byte arrays x25519,
    // ed25519 and avatarKey.
    val _tmpDeviceId: String? = entity.deviceId
    if (_tmpDeviceId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDeviceId)
    }
    val _tmpX25519: ByteArray? = entity.x25519
    if (_tmpX25519 == null) {
      statement.bindNull(6)
    } else {
      statement.bindBlob(6, _tmpX25519)
    }
    val _tmpEd25519: ByteArray? = entity.ed25519
    if (_tmpEd25519 == null) {
      statement.bindNull(7)
    } else {
      statement.bindBlob(7, _tmpEd25519)
    }
    val _tmpAvatarBlobId: String? = entity.avatarBlobId
    if (_tmpAvatarBlobId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpAvatarBlobId)
    }
    val _tmpAvatarKey: ByteArray? = entity.avatarKey
    if (_tmpAvatarKey == null) {
      statement.bindNull(9)
    } else {
      statement.bindBlob(9, _tmpAvatarKey)
    }
    val _tmpAvatarSha256: String? = entity.avatarSha256
    if (_tmpAvatarSha256 == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpAvatarSha256)
    }
    val _tmpAvatarPath: String? = entity.avatarPath
    if (_tmpAvatarPath == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpAvatarPath)
    }
    statement.bindLong(12, entity.updatedAtMs)
    // userId also sets position 1, so the key stays the same; a userId not in the table updates
    // nothing.
    statement.bindText(13, entity.userId)
  }
}
