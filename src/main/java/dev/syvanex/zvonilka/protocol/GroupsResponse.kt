package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GroupsResponse(val groups: List<GroupDto>)
