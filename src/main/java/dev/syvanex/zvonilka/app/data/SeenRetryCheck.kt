package dev.syvanex.zvonilka.app.data

/**
 * Retry condition for the keystore retry: true once the observed value differs from [seen].
 */
internal class SeenRetryCheck(private val seen: Int) : suspend (Int) -> Boolean {
    /**
     * Returns false while the value still equals the one seen, so retrying continues until it
     * changes.
     */
    override suspend fun invoke(current: Int): Boolean = current != seen
}
