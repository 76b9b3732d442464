package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.Violation

/** The value, or null for [Outcome.Err]. */
public fun <T> Outcome<T>.getValueOrNull(): T? = (this as? Outcome.Ok)?.value

/** The error, or null for [Outcome.Ok]. */
public fun Outcome<*>.getErrorOrNull(): ZvonError? = (this as? Outcome.Err)?.error

/** Transforms the value inside [Outcome.Ok]; errors pass through untouched. */
public inline fun <T, R> Outcome<T>.map(transform: (T) -> R): Outcome<R> = when (this) {
    is Outcome.Ok -> Outcome.Ok(transform(value))
    is Outcome.Err -> this
}

/** Maps a protocol violation to a validation error. */
public fun Violation.toError(): ZvonError.Validation = ZvonError.Validation(field, message)

/** Property form of [getValueOrNull]. */
@get:JvmName("valueOrNullOf")
public val <T> Outcome<T>.valueOrNull: T? get() = getValueOrNull()

/** Property form of [getErrorOrNull]. */
@get:JvmName("errorOrNullOf")
public val Outcome<*>.errorOrNull: ZvonError? get() = getErrorOrNull()
