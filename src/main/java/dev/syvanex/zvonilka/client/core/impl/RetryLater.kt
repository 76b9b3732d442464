package dev.syvanex.zvonilka.client.core.impl

/** Signals that an operation should be retried later. */
class RetryLater : Exception()
