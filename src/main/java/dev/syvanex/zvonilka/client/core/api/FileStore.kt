package dev.syvanex.zvonilka.client.core.api

import java.io.File

/**
 * File management bounded to this install's areas; callers pass only relative names.
 */
interface FileStore {
    /** Resolve [name] under [area]. */
    fun file(area: FileArea, name: String): File

    /** Files in [area]. */
    fun list(area: FileArea): List<File>

    /** Delete [name] from [area]. True if anything was removed. */
    fun delete(area: FileArea, name: String): Boolean

    /** A unique file in TEMP with [suffix] (e.g. ".zip"). */
    fun newTempFile(suffix: String = ".tmp"): File

    /** Erase the stored files. */
    fun wipe()
}
