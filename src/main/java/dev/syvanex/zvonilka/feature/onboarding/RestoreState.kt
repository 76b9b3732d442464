package dev.syvanex.zvonilka.feature.onboarding

/** UI state of the backup restore screen. */
data class RestoreState(
    val file: BackupFile? = null,
    val password: String = "",
    val passwordError: UiText? = null,
    /** The backup belongs to another account — restoration is blocked. */
    val otherAccount: Boolean = false,
    val banner: UiText? = null,
    /** Non-null while restoration is running — blocks the form and shows progress. */
    val progress: RestoreProgress? = null,
    /** Restoration is complete. */
    val done: Boolean = false,
) {
    val running: Boolean get() = progress != null
    /**
     * Requires a chosen file and blocks while running, for another account's backup, or once
     * finished, so a restore cannot start twice.
     */
    val canRestore: Boolean get() = file != null && !running && !otherAccount && !done
}
