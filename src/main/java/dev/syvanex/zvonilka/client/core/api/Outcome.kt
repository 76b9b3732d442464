package dev.syvanex.zvonilka.client.core.api

/**
 * Result of an operation: either a value or a [ZvonError].
 */
public sealed interface Outcome<out T> {
    public data class Ok<T>(val value: T) : Outcome<T>
    /**
     * Typed as Outcome<Nothing>, so one Err fits any Outcome<T> through covariance.
     */
    public data class Err(val error: ZvonError) : Outcome<Nothing>
}
