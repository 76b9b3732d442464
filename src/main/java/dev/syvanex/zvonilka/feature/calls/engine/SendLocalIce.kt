package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.protocol.CallSignal

private suspend fun CallEngine.sendLocalIce(s: CallEngine.Session, userId: String, candidate: String, mid: String, index: Int) {
    // Candidates from a session that has since been replaced are dropped rather than sent to the
    // new call.
    if (session !== s) return
    send(s, listOf(userId), CallSignal.Ice(candidate, mid, index))
}
