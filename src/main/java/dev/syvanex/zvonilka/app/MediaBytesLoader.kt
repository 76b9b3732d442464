package dev.syvanex.zvonilka.app

/** Reads the current size of stored media for the settings screen. */
private suspend fun loadMediaBytes(container: AppContainer): Long = container.files.mediaBytes()
