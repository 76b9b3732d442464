package dev.syvanex.zvonilka.feature.calls

/** Provides the [CallsDeps] to the calls feature. */
interface CallsHost {
    /**
     * The calls feature gets its controller, APIs and chat hooks here.
     */
    val callsDeps: CallsDeps
}
