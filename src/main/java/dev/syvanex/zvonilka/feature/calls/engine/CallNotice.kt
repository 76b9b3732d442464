package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallPeer

/** Одноразовые события движка, которые UI показывает заметкой. */
sealed interface CallNotice {
    /** Пропущенный звонок с [peer]; [atMs] - время события в мс. */
    data class Missed(val peer: CallPeer, val video: Boolean, val atMs: Long) : CallNotice

    /** Добавить участника не вышло ([busy] - собеседник занят). */
    data class AddFailed(val userId: String, val busy: Boolean) : CallNotice

    /** Звонок завершён по [reason]; [call] - его последнее состояние. */
    data class Ended(val reason: EndReason, val call: ActiveCallState) : CallNotice
}
