package dev.syvanex.zvonilka.feature.calls.engine

/** Нормализованное состояние соединения PeerConnection. */
enum class PeerState { CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
