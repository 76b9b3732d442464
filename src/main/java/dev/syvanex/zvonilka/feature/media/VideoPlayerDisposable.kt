package dev.syvanex.zvonilka.feature.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Result of a disposing effect block: tears down the player on leave. */
class VideoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Frees the player's decoders and surfaces; it can't be used after this.
        player.release()
    }
}
