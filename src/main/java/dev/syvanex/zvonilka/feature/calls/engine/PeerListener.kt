package dev.syvanex.zvonilka.feature.calls.engine

/** Колбэки из фабрики/драйвера WebRTC обратно в движок. */
interface PeerListener {
    /**
     * mid and index name the candidate's media line, in the same form that addRemoteIce accepts.
     */
    fun onLocalIce(candidate: String, mid: String, index: Int)
    fun onState(state: PeerState)
}
