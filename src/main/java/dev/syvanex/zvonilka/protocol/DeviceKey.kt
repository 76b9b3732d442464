/*
 * Pairs a device identifier with a wrapped Bytes value for kotlinx serialization.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceKey(val deviceId: String, val wrapped: Bytes)
