package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallPeer

/** Участник звонка: [peer] - кто это, [status] - его состояние в звонке. */
data class CallParticipant(
    val peer: CallPeer,
    val status: ParticipantStatus,
    val mic: Boolean = true,
    val camera: Boolean = false,
) {
    /**
     * Lets callers match participants by user id without going through peer.
     */
    val userId: String get() = peer.userId
}
