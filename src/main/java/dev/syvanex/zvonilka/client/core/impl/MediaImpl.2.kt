package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.StreamCipher
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.toBytes
import java.io.IOException

public class MediaImpl(
  private val core: Core,
) : MediaApi {
  // Sends a media message: validates the caption, checks the session and write permission,
  // stores an encrypted copy, records the message and transfer, and queues the upload job.
  // The prepared source file is always deleted afterwards.
  override suspend fun send(
    chatId: String,
    media: PreparedMedia,
    caption: String?,
    replyTo: String?,
    forwardedFrom: String?,
  ): Outcome<String> {
    val src = media.file
    try {
      // A blank caption becomes null, so it skips validation and is stored as no text.
      val text = caption?.takeIf { it.isNotBlank() }
      text?.let { Validator.messageText(it)?.let { e -> return Outcome.Err(e.toError()) } }
      val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
      core.chats.canWrite(chatId)?.let { return Outcome.Err(it) }

      val at = core.stamp()
      // The same id names the message, the transfer and both local files.
      val messageId = uuid7(at)
      val plain = files.file(FileArea.MEDIA, messageId)
      moveFile(src, plain)

      val key = StreamCipher.newKey()
      val cipherFile = files.file(FileArea.CIPHER, "$messageId.up")
      // Both streams close before hashing, so the digest and length below see the fully flushed
      // ciphertext.
      plain.inputStream().buffered().use { inp ->
        cipherFile.outputStream().buffered().use { out -> StreamCipher.encrypt(inp, out, key) }
      }
      // The hash and size describe the encrypted file, not the plain media.
      val sha = cipherFile.sha256Hex()
      val record = MediaRecord(
        media.kind,
        "",
        key.toBytes(),
        sha,
        cipherFile.length(),
        media.mime,
        media.width,
        media.height,
        media.durationMs,
        media.thumbnailJpeg.toBytes(),
      )
      store.upsertMessage(
        StoredMessage(
          messageId,
          chatId,
          me.userId,
          true,
          null,
          at,
          "PENDING",
          "media",
          text,
          encode(BodyRecord("media", text, media = record)),
          replyTo,
          forwardedFrom,
          false,
        )
      )
      store.upsertTransfer(
        StoredTransfer(
          id = messageId,
          etag = "",
          upload = true,
          status = "uploading",
          doneBytes = 0L,
          totalBytes = cipherFile.length(),
          fileKey = key,
          sha256 = sha,
          localFile = messageId,
        )
      )
      core.chats.touch(chatId, at)
      core.enqueue(JobRecord("message"), chatId, messageId)
      startUpload(messageId)
      return Outcome.Ok(messageId)
    } catch (e: IOException) {
      // Any IOException in the block, whether from moving, encrypting or hashing, is reported as
      // StorageFull.
      return Outcome.Err(ZvonError.StorageFull)
    } finally {
      // Runs on every exit, including the early validation and login returns, so the prepared file
      // never outlives the call.
      src.delete()
    }
  }

}
