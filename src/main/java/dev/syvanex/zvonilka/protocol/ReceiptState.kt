/*
 * Serializable enum of two receipt states, each encoded by its constant name.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Delivery-receipt state.
 */
@Serializable
enum class ReceiptState {
    DELIVERED,
    READ,
}
