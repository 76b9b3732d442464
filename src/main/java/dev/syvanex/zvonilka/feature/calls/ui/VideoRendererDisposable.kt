/*
 * Detaches a WebRTC video track from a SurfaceViewRenderer when a Compose disposable effect ends,
 * and skips this when no renderer was supplied.
 */
package dev.syvanex.zvonilka.feature.calls.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * [DisposableEffectResult], отвязывающий [SurfaceViewRenderer] от видеотрека.
 *
 * Ошибки removeSink подавляются через runCatching.
 */
internal class VideoRendererDisposable(
    private val renderer: SurfaceViewRenderer?,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null renderer, dispose returns at once and the track is not touched.
        renderer ?: return
        with(scope) {
            // The runCatching result is dropped, so a failed removal is neither logged nor
            // rethrown.
            runCatching { track.removeSink(renderer) }
        }
    }
}
