package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A call-signaling message: call control ([Invite], [Ringing], [Decline], [Hangup], [Busy]),
 * WebRTC negotiation ([Offer], [Answer], [Ice]) and the peer's media state ([MediaState]).
 */
@Serializable
sealed interface CallSignal {
    /** An incoming call. [video] marks a video call; [participants] lists the call's participants. */
    @Serializable @SerialName("invite")
    data class Invite(val video: Boolean, val participants: List<String>) : CallSignal

    /** The invite is ringing. */
    @Serializable @SerialName("ringing")
    data object Ringing : CallSignal

    /** A WebRTC answer (SDP). */
    @Serializable @SerialName("answer")
    data class Answer(val sdp: String) : CallSignal

    /** A WebRTC offer (SDP). */
    @Serializable @SerialName("offer")
    data class Offer(val sdp: String) : CallSignal

    /** An ICE candidate. */
    @Serializable @SerialName("ice")
    data class Ice(val candidate: String, val mid: String, val index: Int) : CallSignal

    /** This peer's mic/cam toggle state. */
    @Serializable @SerialName("media_state")
    data class MediaState(val mic: Boolean, val camera: Boolean) : CallSignal

    /** A device declined the invite. */
    @Serializable @SerialName("decline")
    data object Decline : CallSignal

    /** A device hung up / left. */
    @Serializable @SerialName("hangup")
    data object Hangup : CallSignal

    /** A device is already in another call and can't take this invite. */
    @Serializable @SerialName("busy")
    data object Busy : CallSignal
}
