package dev.syvanex.zvonilka.feature.calls.engine

/**
 * Drops only this participant, recording that they never answered.
 */
private suspend fun CallEngine.participantNoAnswer(s: CallEngine.Session, userId: String) {
    participantGone(s, userId, EndReason.NO_ANSWER)
}
