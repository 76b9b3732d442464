package dev.syvanex.zvonilka.feature.calls.engine

/**
 * Ends the whole session, not a single participant, as connection lost.
 */
private suspend fun CallEngine.endConnectionLost(s: CallEngine.Session) {
    end(s, EndReason.CONNECTION_LOST)
}
