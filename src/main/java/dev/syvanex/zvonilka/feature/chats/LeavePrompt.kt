package dev.syvanex.zvonilka.feature.chats

/** LeavePrompt is the outcome of a leave attempt: the caution to show before leaving. */
data class LeavePrompt(
    /** true when no other member can administer, so leaving strands the group with no admin. */
    val lastAdmin: Boolean,
    /** the display handle of an existing admin who can still manage the group, or null when the
        leaver is the last admin. */
    val successor: String?,
)
