/*
 * Wraps a prefixed chat key; the factories add the prefix and the properties strip it back off.
 */
package dev.syvanex.zvonilka.client.core.api

/**
 * Идентификатор чата. Чат — это или 1:1 диалог (`dm:<peerUserId>`), или группа
 * (`g:<groupId>`).
 */
@JvmInline
value class ChatId(val value: String) {
    val isGroup: Boolean get() = value.startsWith(GROUP)
    /**
     * For example, "dm:42" yields "42"; any key without the dm prefix, groups included, yields
     * null.
     */
    val peerUserId: String? get() = if (value.startsWith(DM)) value.removePrefix(DM) else null
    val groupId: String? get() = if (value.startsWith(GROUP)) value.removePrefix(GROUP) else null

    companion object {
        private const val DM = "dm:"
        private const val GROUP = "g:"
        /**
         * The id is appended unchecked, so dm("42") gives "dm:42".
         */
        fun dm(userId: String): ChatId = ChatId("$DM$userId")
        fun group(groupId: String): ChatId = ChatId("$GROUP$groupId")
    }
}
