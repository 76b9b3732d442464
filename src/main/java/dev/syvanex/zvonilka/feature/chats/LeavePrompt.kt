package dev.syvanex.zvonilka.feature.chats

/** LeavePrompt is the outcome of a leave attempt: the caution to show before leaving. */
data class LeavePrompt(
    /** true when no other member can administer, so leaving strands the group with no admin. */
    val lastAdmin: Boolean,
    /** the display handle of the member who takes over as admin when the leaver is the last admin,
        or null when no successor is needed. */
    val successor: String?,
)
