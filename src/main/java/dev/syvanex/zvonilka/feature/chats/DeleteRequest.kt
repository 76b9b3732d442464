package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Message

/**
 * Drives the delete-confirmation dialog for [message]; [canDeleteForAll] tells whether
 * deleting for everyone is offered.
 */
data class DeleteRequest(val message: Message, val canDeleteForAll: Boolean)
