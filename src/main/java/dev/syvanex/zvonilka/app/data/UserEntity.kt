package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Directory cache row: a user's profile, device keys and cached avatar. */
@Entity(tableName = "users")
public class UserEntity(
  @PrimaryKey
  public val userId: String,
  public val nickname: String,
  public val isAdmin: Boolean,
  public val status: String,
  public val deviceId: String?,
  public val x25519: ByteArray?,
  public val ed25519: ByteArray?,
  public val avatarBlobId: String?,
  public val avatarKey: ByteArray?,
  public val avatarSha256: String?,
  public val avatarPath: String?,
  public val updatedAtMs: Long,
)
