package dev.syvanex.zvonilka.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.syvanex.zvonilka.app.AppContainer
import dev.syvanex.zvonilka.app.ZvonilkaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Пробуждение клиента по пушу FCM.
 *
 * Дожидается готовности клиента и передаёт код события из пуша в [PushApi.onWake];
 * новый токен FCM отправляется через [PushApi.setFcmToken].
 */
class ZvonFirebaseService : FirebaseMessagingService() {

    /**
     * Requires the application object to be ZvonilkaApp; any other class fails the cast.
     */
    private val container: AppContainer
        get() = (application as ZvonilkaApp).container

    override fun onNewToken(token: String) {
        // onNewToken returns at once. The token is sent only after awaitReady, in a scope that
        // nothing cancels.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            container.client.awaitReady()
            container.client.push.setFcmToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The payload key "e" may be absent; onWake then gets null, not an empty array.
        val code = message.data["e"]?.encodeToByteArray()
        // runBlocking holds the delivery thread until the wake finishes or WAKE_TIMEOUT_MS (20 s)
        // runs out. Without it, the method would return before the client handled the push.
        runBlocking {
            withTimeoutOrNull(WAKE_TIMEOUT_MS) {
                container.client.awaitReady()
                container.client.push.onWake(code)
            }
        }
    }

    private companion object {
        /** Бюджет на одно пробуждение; по его истечении обработка пуша прерывается. */
        const val WAKE_TIMEOUT_MS = 20_000L
    }
}
