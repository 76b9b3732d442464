package dev.syvanex.zvonilka.app.data

/** Runs the transaction body and hands back its result. */
private class TransactionBlock(
    private val block: suspend () -> Any?,
) {
    /**
     * Returns whatever the body returns, null included, and lets its exceptions propagate.
     */
    suspend operator fun invoke(): Any? = block()
}
