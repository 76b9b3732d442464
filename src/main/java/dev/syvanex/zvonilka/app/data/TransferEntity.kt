package dev.syvanex.zvonilka.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A blob transfer: direction, progress, the file key, the ciphertext's SHA-256 and the local file. */
@Entity(tableName = "transfers")
public class TransferEntity(
  @PrimaryKey
  public val messageId: String,
  public val blobId: String,
  public val upload: Boolean,
  public val state: String,
  public val bytesDone: Long,
  public val totalBytes: Long,
  public val fileKey: ByteArray?,
  public val cipherSha256: String?,
  public val localPath: String?,
)
