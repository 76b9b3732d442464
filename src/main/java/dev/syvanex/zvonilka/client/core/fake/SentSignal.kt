package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.protocol.CallSignal

/** A call signal sent by the fake client. */
data class SentSignal(val callId: String, val toUserIds: List<String>, val signal: CallSignal)
