package dev.syvanex.zvonilka.feature.media

/** A rectangle whose edges are fractions of the image's width and height. */
data class NormRect(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
) {
  /**
   * FULL is the identity crop: edges at 0 and 1 keep every pixel of the image.
   */
  companion object {
    /** The whole image. */
    val FULL: NormRect = NormRect(0f, 0f, 1f, 1f)
  }
}
