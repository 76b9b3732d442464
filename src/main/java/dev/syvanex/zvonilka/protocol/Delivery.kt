/*
 * Defines four delivery modes that kotlinx.serialization encodes by constant name.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class Delivery { MESSAGE, CALL, SILENT, EPHEMERAL }
