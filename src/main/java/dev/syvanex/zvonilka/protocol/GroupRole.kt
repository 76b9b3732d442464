package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Role within a group.
 */
@Serializable
public enum class GroupRole { ADMIN, MEMBER }
