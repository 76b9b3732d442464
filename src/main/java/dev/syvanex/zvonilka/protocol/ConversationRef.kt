/*
 * Names a conversation target as one peer user, a group or the whole network, with each variant
 * tagged by its SerialName.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ConversationRef {
    @Serializable
    @SerialName("dm")
    data class Dm(val peerUserId: String) : ConversationRef

    @Serializable
    @SerialName("group")
    data class Group(val groupId: String) : ConversationRef

    /**
     * Has no fields, so only its tag is encoded.
     */
    @Serializable
    @SerialName("network")
    data object Network : ConversationRef
}
