package dev.syvanex.zvonilka.feature.onboarding

/** Restore progress: [done] out of [total]; [total] may be unknown (null). */
data class RestoreProgress(
    val done: Long,
    val total: Long?,
) {
    /**
     * Null when total is unknown or zero; e.g. 250 of 1000 gives 25, and done above total is
     * capped at 100.
     */
    val percent: Int?
        get() =
            total?.takeIf { it > 0 }?.let {
                (done * 100 / it).toInt().coerceIn(0, 100)
            }
}
