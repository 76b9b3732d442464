package dev.syvanex.zvonilka.client.core.api

/**
 * canEdit accepts only Text, and canDeleteForAll rejects Deleted and System, so new variants
 * affect both checks.
 */
sealed interface MessageBody {
    data class Text(val text: String) : MessageBody
    /** Медиа-вложение с необязательной подписью. */
    data class Media(val media: MessageMedia, val caption: String?) : MessageBody
    /** Системное событие. */
    data class System(val event: SystemEvent) : MessageBody
    /** Сообщение удалено у всех. */
    data object Deleted : MessageBody
}
