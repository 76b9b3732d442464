package dev.syvanex.zvonilka.feature.media

/** A rectangle in pixels, given by its top-left corner and its size. */
data class PixelRect(
  val left: Int,
  val top: Int,
  val width: Int,
  val height: Int,
)
