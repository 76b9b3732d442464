package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A key/value row; `secret.*` values are sealed by the [SecretCipher], the rest are UTF-8. */
@Entity(tableName = "kv")
public class KvEntity(
  @PrimaryKey
  public val k: String,
  public val v: ByteArray,
)
