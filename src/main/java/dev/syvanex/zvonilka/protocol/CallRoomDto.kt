package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Информация о звонке. [participantUserIds] — участники звонка,
 * [invitedUserIds] — приглашённые пользователи.
 *
 * [endedAtMs] — время завершения комнаты в миллисекундах; `null` —
 * комната ещё не закрыта.
 */
@Serializable
data class CallRoomDto(
    val callId: String,
    val createdBy: String,
    val video: Boolean,
    val participantUserIds: List<String>,
    val invitedUserIds: List<String> = emptyList(),
    val endedAtMs: Long? = null,
)
