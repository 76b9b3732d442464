package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.client.core.api.ZvonClient

/** Зависимости медиа-графа. */
class MediaDeps(
    val client: ZvonClient,
    /** Обработчик пересылки; по умолчанию ничего не делает. */
    val onShare: (String) -> Unit = {},
)
