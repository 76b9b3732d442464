package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.AdminUser
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.InviteInfo
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.MediaTransferState

/**
 * The entire in-memory state of the fake world. Immutable.
 */
data class World(
    val me: Me?,
    val contacts: List<Contact> = emptyList(),
    val chats: List<FakeChat> = emptyList(),
    val groups: Map<String, GroupInfo> = emptyMap(),
    val transfers: Map<String, MediaTransferState> = emptyMap(),
    val callLog: List<CallLogEntry> = emptyList(),
    val adminUsers: List<AdminUser> = emptyList(),
    val invites: List<InviteInfo> = emptyList(),
)
