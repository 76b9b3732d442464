/*
 * Serializable wrapper that carries a list of InviteDto entries under the single field invites.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable data class InvitesResponse(val invites: List<InviteDto>)
