package dev.syvanex.zvonilka.client.core.api

/** Source of the current time in milliseconds. */
fun interface Clock {
    fun nowMs(): Long
    companion object {
        /**
         * Wall-clock time, so it can jump when the device clock is changed.
         */
        val SYSTEM = Clock { System.currentTimeMillis() }
    }
}
