/*
 * Marks a call as received (INCOMING) or placed (OUTGOING).
 */
package dev.syvanex.zvonilka.client.core.api

/** Направление звонка. */
enum class CallDirection {
    INCOMING,
    OUTGOING,
}
