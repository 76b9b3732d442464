package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A group: name, cached avatar, members as JSON array text, and whether this user belongs. */
@Entity(tableName = "groups")
public class GroupEntity(
  @PrimaryKey
  public val groupId: String,
  public val name: String,
  public val avatarBlobId: String?,
  public val avatarKey: ByteArray?,
  public val avatarSha256: String?,
  public val avatarPath: String?,
  public val members: String,
  public val isMember: Boolean,
  public val createdAtMs: Long,
  public val updatedAtMs: Long,
)
