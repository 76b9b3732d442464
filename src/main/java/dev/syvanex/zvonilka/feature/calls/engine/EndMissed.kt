package dev.syvanex.zvonilka.feature.calls.engine

/**
 * Ends the session as missed, distinct from an outgoing call going unanswered.
 */
private suspend fun CallEngine.endMissed(s: CallEngine.Session) {
    end(s, EndReason.MISSED)
}
