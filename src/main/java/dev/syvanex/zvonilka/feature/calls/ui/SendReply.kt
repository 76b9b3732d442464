package dev.syvanex.zvonilka.feature.calls.ui

import dev.syvanex.zvonilka.feature.calls.CallsDeps

/**
 * Forwards firstId and text to replyWithMessage unchanged; any exception propagates to the caller.
 */
internal suspend fun sendReply(
    deps: CallsDeps,
    firstId: String,
    text: String,
) {
    deps.replyWithMessage(firstId, text)
}
