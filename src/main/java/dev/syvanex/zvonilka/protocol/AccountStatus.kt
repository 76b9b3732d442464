package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class AccountStatus { ACTIVE, BLOCKED, DELETED }
