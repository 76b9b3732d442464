package dev.syvanex.zvonilka.app

/** Reads the current size of stored media for the settings screen. */
internal suspend fun loadMediaBytes(container: AppContainer): Long = container.files.mediaBytes()
