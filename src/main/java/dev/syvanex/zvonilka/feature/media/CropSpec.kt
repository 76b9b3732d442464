package dev.syvanex.zvonilka.feature.media

/** User-chosen presentation and bounds. [rect] is in normalized, upright (post-rotation) space. */
data class CropSpec(
    val quarterTurns: Int = 0,
    val rect: NormRect = NormRect.FULL,
)
