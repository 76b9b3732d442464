/*
 * Pairs a FormField with a message text, serializable through kotlinx.serialization.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Violation(
    val field: FormField,
    val message: String,
)
