package dev.syvanex.zvonilka.feature.calls.engine

/** Статус участника: от приглашения до соединения и переподключения. */
enum class ParticipantStatus { INVITED, RINGING, CONNECTING, CONNECTED, RECONNECTING }
