package dev.syvanex.zvonilka.feature.calls.engine

private suspend fun CallEngine.relayPeerState(s: CallEngine.Session, userId: String, state: PeerState) {
    // State changes from a replaced session are ignored, so stale peers cannot touch the current
    // call.
    if (session === s) onPeerState(s, userId, state)
}
