/*
 * Serializable request holding the login and password as two plain string fields.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(val login: String, val password: String)
