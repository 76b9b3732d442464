package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/** Приглашение участника в вызов. */
@Serializable
data class CallInviteRequest(val userId: String)
