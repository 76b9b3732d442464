package dev.syvanex.zvonilka.feature.media

/** The heavy image work, as a seam between coordination and the image codec. */
internal interface MediaWork {
  /** Work out what [key]'s bytes are. */
  suspend fun probe(key: String): MediaInfo

  /** Bytes currently free. */
  fun freeBytes(): Long

  /** Prepare [key]'s image for sending, as the original when [original] is set. */
  suspend fun prepare(key: String, original: Boolean): PrepareResult

  /** Render [key]'s image cropped by [crop]. */
  suspend fun renderCrop(key: String, crop: CropSpec): String

  /** Drop what was prepared for [key]. */
  fun discard(key: String)
}
