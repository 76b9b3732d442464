package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.client.core.api.PreparedMedia

/** The outcome of preparing media: ready to send, or rejected with a [MediaProblem]. */
internal sealed interface PrepareResult {
  /**
   * Ready carries the prepared media to send as is.
   */
  data class Ready(val media: PreparedMedia) : PrepareResult

  /**
   * Rejected holds only the reason; there is no media to send or discard.
   */
  data class Rejected(val problem: MediaProblem) : PrepareResult
}
