package dev.syvanex.zvonilka.feature.media

/** План кодирования видеодорожки. */
data class VideoTranscodePlan(
    val width: Int,
    val height: Int,
    val videoMime: String,
    val videoBitrate: Int,
)
