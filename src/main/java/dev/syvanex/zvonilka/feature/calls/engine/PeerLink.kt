/*
 * One peer connection's offer/answer exchange and remote ICE input. The engine buffers candidates
 * until setRemote has run.
 */
package dev.syvanex.zvonilka.feature.calls.engine

/** Один канал WebRTC с собеседником. */
interface PeerLink {
    suspend fun createOffer(iceRestart: Boolean = false): String
    suspend fun createAnswer(): String
    suspend fun setRemote(sdp: String, isOffer: Boolean)
    fun addRemoteIce(candidate: String, mid: String, index: Int)

    suspend fun stats(): LinkStats?
    fun close()
}
