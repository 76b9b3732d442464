package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Push wake-up preferences: the device's FCM token, if any, and the
 * fallback flag.
 */
@Serializable
data class PushSettingsRequest(
    val fcmToken: String? = null,
    val fallback: Boolean = false,
)
