package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class IceServerDto(val urls: List<String>, val username: String? = null, val credential: String? = null)
