/*
 * Registers three media-flow destinations and a helper that navigates to the camera one. Gallery
 * preview and camera capture both render MediaPreviewRoute and differ only in MediaSource. The
 * viewer takes its chat from the back-stack entry beneath it. Each screen closes by popping the
 * back stack.
 */
package dev.syvanex.zvonilka.feature.media

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import dev.syvanex.zvonilka.core.ui.nav.Routes

/**
 * The video flag travels inside the typed route: true makes the camera destination use
 * CAMERA_VIDEO, and false uses CAMERA_PHOTO.
 */
fun NavController.openMediaCamera(chatId: String, video: Boolean = false) {
    navigate(MediaCameraRoute(chatId, video))
}

/** Экраны медиа-флоу. */
fun NavGraphBuilder.mediaGraph(nav: NavController, deps: MediaDeps) {
    composable<Routes.MediaPreview> { entry ->
        val chatId = entry.toRoute<Routes.MediaPreview>().chatId
        MediaPreviewRoute(
            chatId = chatId,
            source = MediaSource.GALLERY,
            deps = deps,
            onClose = { nav.popBackStack() },
        )
    }
    composable<MediaCameraRoute> { entry ->
        val r = entry.toRoute<MediaCameraRoute>()
        MediaPreviewRoute(
            chatId = r.chatId,
            source = if (r.video) MediaSource.CAMERA_VIDEO else MediaSource.CAMERA_PHOTO,
            deps = deps,
            onClose = { nav.popBackStack() },
        )
    }
    // Only the entry directly below is checked, so a Chat deeper in the stack is ignored.
    composable<Routes.MediaViewer> { entry ->
        // Родительский чат; null — медиа открыто не из чата.
        val chatId = nav.previousBackStackEntry
            ?.takeIf { it.destination.hasRoute<Routes.Chat>() }
            ?.toRoute<Routes.Chat>()?.chatId
        MediaViewerRoute(
            messageId = entry.toRoute<Routes.MediaViewer>().messageId,
            chatId = chatId,
            deps = deps,
            onClose = { nav.popBackStack() },
        )
    }
}
