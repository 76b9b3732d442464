package dev.syvanex.zvonilka.feature.settings.vm

import java.io.File

/** Установка APK-файла на устройство. */
interface ApkInstaller {
    /**
     * Installs the given APK file; the call returns nothing, so callers get no result back.
     */
    fun install(apk: File)
}
