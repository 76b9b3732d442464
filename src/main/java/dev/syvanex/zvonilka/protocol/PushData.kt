package dev.syvanex.zvonilka.protocol

/**
 * Keys and values of the `data` payload of a push notification.
 */
object PushData {
    /** Key of the envelope field. */
    const val ENVELOPE = "e"
    /** What the notification is about; see [KIND_MESSAGE] / [KIND_CALL]. */
    const val KIND = "k"
    /**
     * Value of [KIND] when the notification carries a message envelope.
     */
    const val KIND_MESSAGE = "m"

    /**
     * Value of [KIND] when the notification is about a call.
     */
    const val KIND_CALL = "c"
}
