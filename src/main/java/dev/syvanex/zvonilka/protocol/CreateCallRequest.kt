/*
 * Serializable request to start a call, with or without video, inviting the listed user ids.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreateCallRequest(val video: Boolean, val inviteeUserIds: List<String>)
