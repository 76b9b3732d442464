package dev.syvanex.zvonilka.feature.settings.vm

import dev.syvanex.zvonilka.client.core.api.Release
import java.io.File

/**
 * The self-update flow's state.
 */
sealed interface UpdatePhase {
    /** Nothing is happening. */
    data object Idle : UpdatePhase

    /** Checking whether a newer release exists. */
    data object Checking : UpdatePhase

    /** The latest release is already installed. */
    data object UpToDate : UpdatePhase

    /** A newer [release] exists. */
    data class Available(val release: Release) : UpdatePhase

    /** Fetching [release]'s installer. */
    data class Downloading(
        val release: Release,
        val doneBytes: Long,
        val totalBytes: Long,
    ) : UpdatePhase

    /** [apk] for [release] is downloaded. */
    data class Ready(val release: Release, val apk: File) : UpdatePhase

    /** The update failed with [problem]; [release] may be null. */
    data class Failed(
        val release: Release?,
        val problem: SettingsProblem,
    ) : UpdatePhase
}
