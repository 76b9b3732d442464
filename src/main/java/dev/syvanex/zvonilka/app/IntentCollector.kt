/*
 * Turns a launch intent into navigation: a data URI that DeepLinks parses against the container
 * config opens its route, and a chat extra opens that chat. The shared flow is reset to null
 * before any handling.
 */
package dev.syvanex.zvonilka.app

import android.content.Intent

import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.feature.onboarding.DeepLinks
import dev.syvanex.zvonilka.feature.onboarding.route

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class IntentCollector(
    private val intents: MutableStateFlow<Intent?>,
    private val container: AppContainer,
    private val nav: NavHostController,
) : FlowCollector<Intent?> {
    override suspend fun emit(intent: Intent?) {
        intent ?: return
        // Consume it so the same intent is handled only once.
        intents.value = null
        // A URI that fails to parse is skipped. If the intent also carries a chat extra, both
        // navigations run, with the chat last.
        intent.data?.let { uri -> DeepLinks.parse(uri, container.config)?.let { link -> nav.navigate(link.route) } }
        intent.getStringExtra(MainActivity.EXTRA_CHAT)?.let { chatId ->
            val focus = intent.getBooleanExtra(MainActivity.EXTRA_FOCUS, false)
            nav.navigate(Routes.Chat(chatId, focus))
        }
    }
}
