package dev.syvanex.zvonilka.feature.calls.engine

private suspend fun CallEngine.participantConnectionLost(s: CallEngine.Session, userId: String) {
    // The pending reconnect timer is cleared first, so it cannot fire again for someone already
    // gone.
    s.reconnectTimers.remove(userId)
    participantGone(s, userId, EndReason.CONNECTION_LOST)
}
