package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.CallSignal

/** Адресованный нам сигнал WebRTC-звонка. */
data class CallSignalEvent(
    val callId: String,
    val fromUserId: String,
    val signal: CallSignal,
)
