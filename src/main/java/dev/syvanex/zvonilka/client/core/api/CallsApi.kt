package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.CallSignal
import kotlinx.coroutines.flow.Flow

/**
 * WebRTC-звонки: сигналинг (сервер) + STUN/TURN.
 */
interface CallsApi {
    /** Адресованные нам сигналы активных звонков. */
    fun signals(callId: String): Flow<CallSignalEvent>

    /** Лог звонков текущего пользователя. */
    val log: Flow<List<CallLogEntry>>
    /** Входящие звонки. */
    val incoming: Flow<IncomingCall>
    /** Сохранить звонок в логе. */
    suspend fun record(entry: CallLogEntry)


    /** Список STUN/TURN для RTCConfiguration.iceServers. */
    suspend fun iceServers(): Outcome<List<IceServer>>

    /** Начать звонок группе участников. */
    suspend fun start(userIds: List<String>, video: Boolean): Outcome<CallRoom>

    /** Пригласить пользователя в идущий звонок. */
    suspend fun invite(callId: String, userId: String): Outcome<CallRoom>

    /** Присоединиться к уже идущему звонку. */
    suspend fun join(callId: String): Outcome<CallRoom>

    /** Покинуть звонок. */
    suspend fun leave(callId: String)

    /** Доставить сигнал конкретным адресатам в рамках звонка. */
    suspend fun send(callId: String, toUserIds: List<String>, signal: CallSignal): Outcome<Unit>
}
