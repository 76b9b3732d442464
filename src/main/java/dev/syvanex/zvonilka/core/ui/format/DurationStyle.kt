package dev.syvanex.zvonilka.core.ui.format

/** How a duration is rendered as text. */
enum class DurationStyle {
    /**
     * Two renderings of one duration; each caller picks a single style.
     */
    CLIP,
    TIMER,
}
