package dev.syvanex.zvonilka.app

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute

import dev.syvanex.zvonilka.core.ui.nav.Routes

import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors which chat is on screen into the container, and cancels the shown chat in
 * [AppContainer.messages] on entry.
 */
internal class ChatVisibilityCollector(private val container: AppContainer) :
    FlowCollector<NavBackStackEntry> {
    override suspend fun emit(entry: NavBackStackEntry) {
        // Any destination that is not a chat route sets the visible chat to null.
        val chatId = if (entry.destination.hasRoute<Routes.Chat>()) entry.toRoute<Routes.Chat>().chatId else null
        container.visibleChat.value = chatId
        // Runs on every back-stack emission, so returning to a chat cancels it again.
        chatId?.let { container.messages.cancel(it) }
    }
}
