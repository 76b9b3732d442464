package dev.syvanex.zvonilka.client.core.api

/** Комната звонка (результат start/join). */
data class CallRoom(
    val callId: String,
    val participants: List<String>,
    val video: Boolean,
)
