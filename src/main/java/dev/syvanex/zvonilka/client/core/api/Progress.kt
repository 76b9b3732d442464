package dev.syvanex.zvonilka.client.core.api

/**
 * Progress of a multi-step operation.
 *
 * Terminal states are [Done] (success) and [Failed]; everything before
 * them is a [Running] with a known [Stage] and an optional total.
 */
public sealed interface Progress {
    /**
     * A null total means the size of this stage is not known, so only done can be reported.
     */
    public data class Running(
        val stage: Stage,
        val done: Long,
        val total: Long?,
    ) : Progress

    /**
     * Done and Failed are terminal, so no Running should follow either of them.
     */
    public data object Done : Progress

    public data class Failed(val error: ZvonError) : Progress

    public enum class Stage {
        PREPARING,
        KEYS,
        DATABASE,
        MEDIA,
        DOWNLOADING,
        VERIFYING,
        RESTORING,
    }
}
