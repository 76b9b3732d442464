/*
 * Creates one PeerLink per remote user and controls the local media shared by all links. The
 * engine calls release when a call ends.
 */
package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.IceServer

/** Фабрика WebRTC-каналов. */
interface PeerFactory {
    fun create(userId: String, iceServers: List<IceServer>, listener: PeerListener): PeerLink

    fun setMicEnabled(enabled: Boolean)
    fun setCameraEnabled(enabled: Boolean)
    fun switchCamera()
    fun release()
}
