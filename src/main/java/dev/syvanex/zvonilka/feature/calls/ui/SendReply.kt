package dev.syvanex.zvonilka.feature.calls.ui

import dev.syvanex.zvonilka.feature.calls.CallsDeps

/**
 * Forwards peerUserId and text to replyWithMessage unchanged; any exception propagates to the caller.
 */
internal suspend fun sendReply(
    deps: CallsDeps,
    peerUserId: String,
    text: String,
) {
    deps.replyWithMessage(peerUserId, text)
}
