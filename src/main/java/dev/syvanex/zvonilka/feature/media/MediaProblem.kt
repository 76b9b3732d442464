package dev.syvanex.zvonilka.feature.media

/** Why a source cannot be sent as given. */
sealed interface MediaProblem {
    /** "Original" still has a hard ceiling. */
    data object FileTooLarge : MediaProblem
    /**
     * A compressed video expected or found to exceed 200 MiB.
     */
    data object VideoTooLarge : MediaProblem
    /** Not enough free storage to prepare the media. */
    data object NoSpace : MediaProblem
    /** The source could not be read. */
    data object Unreadable : MediaProblem
}
