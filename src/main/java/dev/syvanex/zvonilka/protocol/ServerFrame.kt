/*
 * Models the closed set of frames a server emits as one sealed interface whose cases
 * kotlinx.serialization encodes polymorphically. Each case is tagged with its SerialName, so a
 * receiver can decode a frame and then match on its case exhaustively.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, all subclasses are known at compile time, and the generated
 * serializer registers them without a manual module.
 */
@Serializable
public sealed interface ServerFrame {

    @Serializable
    @SerialName("hello")
    public data class Hello(
        val serverTimeMs: Long,
        val pendingCount: Int,
    ) : ServerFrame

    /**
     * A data object has no fields, so its encoded form carries only the pong tag.
     */
    @Serializable
    @SerialName("pong")
    public data object Pong : ServerFrame

    /**
     * The wire tag is envelope, not the class name, so decoding depends on the SerialName.
     */
    @Serializable
    @SerialName("envelope")
    public data class Deliver(
        val envelope: Envelope,
    ) : ServerFrame

    @Serializable
    @SerialName("sent")
    public data class Sent(
        val envelopeId: String,
        val serverTs: Long,
    ) : ServerFrame

    /**
     * envelopeId defaults to null when absent, so an error need not refer to a particular
     * envelope.
     */
    @Serializable
    @SerialName("error")
    public data class Error(
        val error: ApiError,
        val envelopeId: String? = null,
    ) : ServerFrame

    /**
     * One frame can report several ids, and nothing here stops the list from being empty.
     */
    @Serializable
    @SerialName("expired")
    public data class Expired(
        val envelopeIds: List<String>,
    ) : ServerFrame

    @Serializable
    @SerialName("group_changed")
    public data class GroupChanged(
        val group: GroupDto,
    ) : ServerFrame

    @Serializable
    @SerialName("group_removed")
    public data class GroupRemoved(
        val groupId: String,
    ) : ServerFrame

    @Serializable
    @SerialName("call_room")
    public data class CallRoomChanged(
        val room: CallRoomDto,
    ) : ServerFrame

    @Serializable
    @SerialName("session_revoked")
    public data class SessionRevoked(
        val reason: RevokeReason,
    ) : ServerFrame

    /**
     * Signals that the directory has changed. Carries the directory's new ETag as an opaque
     * change marker.
     */
    @Serializable
    @SerialName("directory_changed")
    public data class DirectoryChanged(
        val etag: String,
    ) : ServerFrame
}
