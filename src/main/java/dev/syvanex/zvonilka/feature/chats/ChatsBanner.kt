package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Release

// Status notices shown on the chats screen.
sealed interface ChatsBanner {
    // A newer release is available.
    data class Update(
        val release: Release,
    ) : ChatsBanner

    // The backend can't be reached.
    data object Unreachable : ChatsBanner

    // The app is offline.
    data object Offline : ChatsBanner
}
