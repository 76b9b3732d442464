package dev.syvanex.zvonilka.feature.calls.engine

/** Почему звонок завершён (см. [CallPhase.Ended]). */
enum class EndReason {
    /** Мы положили трубку сами. */
    HANGUP,
    /** Собеседник повесил трубку. */
    REMOTE_HANGUP,
    /** Нас отклонили. */
    DECLINED,
    /** На наш звонок не ответили / мы не ответили. */
    NO_ANSWER,
    /** Собеседник занят. */
    BUSY,
    /** Пропущенный входящий звонок. */
    MISSED,
    /** Связь потеряна. */
    CONNECTION_LOST,
    /**
     * This is the last constant; new ones added after it keep the existing ordinals unchanged.
     */
    FAILED,
}
