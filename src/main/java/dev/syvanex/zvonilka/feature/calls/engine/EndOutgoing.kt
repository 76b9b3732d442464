package dev.syvanex.zvonilka.feature.calls.engine

/**
 * With no current state the phase check fails, so the call ends as connection lost.
 */
private suspend fun CallEngine.endOutgoing(s: CallEngine.Session) {
    // A call still ringing ends as unanswered; otherwise the connection was lost.
    val stillCalling = _state.value?.phase == CallPhase.Calling
    if (stillCalling) end(s, EndReason.NO_ANSWER) else end(s, EndReason.CONNECTION_LOST)
}
