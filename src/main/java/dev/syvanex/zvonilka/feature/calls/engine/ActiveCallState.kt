package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.protocol.Limits

/**
 * Описание активного звонка в UI.
 */
data class ActiveCallState(
    val callId: String?,
    val direction: CallDirection,
    val video: Boolean,
    val phase: CallPhase,
    /** Собеседники. */
    val participants: List<CallParticipant>,
    /** Локальный микрофон включён (mic на панели). */
    val mic: Boolean,
    /** Локальная камера включена (cam на панели). */
    val camera: Boolean,
    val startedAtMs: Long,
    /** Момент перехода в Active; null, пока соединения нет. */
    val connectedAtMs: Long?,
    /** Качество связи; UNKNOWN, пока не известно. */
    val quality: LinkQuality = LinkQuality.UNKNOWN,
) {
    /**
     * Any Ended phase counts, whatever it holds; every other phase, Active included, means the
     * call is still on.
     */
    val isOver: Boolean get() = phase is CallPhase.Ended

    /** Участника можно добавить, если звонок активен и вместе с собой участников меньше 4. */
    val canAddParticipant: Boolean
        get() = phase == CallPhase.Active && participants.size + 1 < Limits.CALL_MAX_PARTICIPANTS

    /**
     * Only peers are counted, not yourself: one peer is a one-to-one call, two or more make a
     * group.
     */
    val isGroup: Boolean get() = participants.size > 1

    /** Видео есть хотя бы у кого-то (своё или чужое). */
    val anyVideo: Boolean get() = camera || participants.any { it.camera }
}
