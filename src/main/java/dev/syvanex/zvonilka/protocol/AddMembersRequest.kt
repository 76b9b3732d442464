package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AddMembersRequest(val userIds: List<String>)
