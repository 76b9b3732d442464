/*
 * Holds one client session: auth token, user identity, admin flag and device id.
 */
package dev.syvanex.zvonilka.client.core.impl

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates its encoder and decoder.
 */
@Serializable
internal data class SessionRecord(
  val token: String,
  val userId: String,
  val login: String,
  val nickname: String,
  val isAdmin: Boolean,
  val deviceId: String,
)
