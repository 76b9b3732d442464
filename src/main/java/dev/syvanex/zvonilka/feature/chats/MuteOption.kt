package dev.syvanex.zvonilka.feature.chats

/** Mute choices for a chat. */
enum class MuteOption {
    /**
     * One of three timed or permanent mute choices.
     */
    HOUR,

    EIGHT_HOURS,

    FOREVER,

    /**
     * Clears any mute.
     */
    OFF,
}
