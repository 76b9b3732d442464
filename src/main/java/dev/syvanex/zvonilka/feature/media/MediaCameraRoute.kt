package dev.syvanex.zvonilka.feature.media

import kotlinx.serialization.Serializable

/** Навигационный маршрут камеры. */
@Serializable
data class MediaCameraRoute(val chatId: String, val video: Boolean = false)
