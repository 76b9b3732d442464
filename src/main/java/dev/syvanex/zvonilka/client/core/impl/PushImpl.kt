/*
 * Keeps the device's push preferences in storage and in observable flows, and sends token and
 * fallback changes to the server. Setting the token or fallback writes storage first, then sync
 * reads the stored token and the socket's fallback flag back, so the write must come first; text
 * visibility stays local. The text flag starts as true until load runs. onWake handles an optional
 * inline envelope, then pulls pending messages and nudges the outbox.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.PushApi
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.PushSettingsRequest
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PushImpl(private val core: Core) : PushApi {
    override val fallbackEnabled: StateFlow<Boolean> = core.socket.fallback.asStateFlow()

    private val showText = MutableStateFlow(true)

    override val showMessageText: StateFlow<Boolean> = showText.asStateFlow()

    /** Prime the text-visibility flag from storage. */
    suspend fun load() {
        // Any stored value other than "0", including a missing one, counts as showing text.
        showText.value = core.store.getValue(StoreKeys.SHOW_TEXT) != "0"
    }

    override suspend fun setFcmToken(token: String?) {
        core.store.putValue(StoreKeys.FCM_TOKEN, token)
        sync()
    }

    override suspend fun setFallback(enabled: Boolean) {
        core.store.putValue(StoreKeys.FALLBACK, if (enabled) "1" else null)
        core.socket.fallback.value = enabled
        sync()
    }

    override suspend fun setShowMessageText(enabled: Boolean) {
        // Storing null for the default means only "0" marks text as hidden, which matches load.
        core.store.putValue(StoreKeys.SHOW_TEXT, if (enabled) null else "0")
        showText.value = enabled
    }

    /** Push the device's current token/fallback settings to the server. */
    private suspend fun sync() {
        if (core.record == null) return // not signed in — nothing to attach to.
        core.http.unit(
            HttpMethod.PUT,
            "/api/v1/me/push",
            protocolJson.encodeToString(
                PushSettingsRequest.serializer(),
                PushSettingsRequest(
                    fcmToken = core.store.getValue(StoreKeys.FCM_TOKEN),
                    fallback = core.socket.fallback.value,
                ),
            ),
        )
    }

    override suspend fun onWake(inline: ByteArray?) {
        // Clients that are signed out or awaiting restore skip all wake work.
        if (core.record == null || core.needsRestore.value) return
        inline?.let { raw ->
            runCatching { protocolJson.decodeFromString(Envelope.serializer(), raw.decodeToString()) }
                .getOrNull()
                ?.let { core.receiver.handle(it) }
        }
        core.receiver.syncPending()
        core.outbox.kick()
    }
}
