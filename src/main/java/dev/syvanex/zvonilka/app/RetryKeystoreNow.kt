package dev.syvanex.zvonilka.app

/** Retries the keystore through [AppContainer.retryKeystoreNow]. */
internal class RetryKeystoreNow(private val container: AppContainer) : () -> Unit {
    /**
     * Lets the retry be passed as a plain function value.
     */
    override fun invoke() = container.retryKeystoreNow()
}
