package dev.syvanex.zvonilka.feature.calls.engine

/**
 * Takes one quality sample for the given session.
 */
private suspend fun CallEngine.runSampleQuality(s: CallEngine.Session) {
    sampleQuality(s)
}
