/*
 * Serializable reply carrying ICE server entries and a time-to-live in seconds.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TurnResponse(val iceServers: List<IceServerDto>, val ttlSeconds: Long)
