package dev.syvanex.zvonilka.client.core.api

/** Итог звонка. */
enum class CallOutcome { ANSWERED, MISSED, DECLINED, NO_ANSWER, BUSY, FAILED }
