package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.FileStore
import java.io.File

/** The client's files under [root], one folder per area (`media`, `cipher`, `avatars`, `temp`). */
class AndroidFileStore(
    private val root: File,
) : FileStore {
    /**
     * The folder is recreated on every access, so the store keeps working after wipe() removed the
     * whole root.
     */
    private fun dir(area: FileArea): File = File(root, area.name.lowercase()).apply { mkdirs() }

    override fun file(area: FileArea, name: String): File = File(dir(area), name)

    /**
     * listFiles gives null on an I/O error or a non-directory, which becomes an empty list here.
     */
    override fun list(area: FileArea): List<File> = dir(area).listFiles()?.toList().orEmpty()

    override fun delete(area: FileArea, name: String): Boolean = file(area, name).delete()

    override fun newTempFile(suffix: String): File = File.createTempFile("zv_", suffix, dir(FileArea.TEMP))

    override fun wipe() {
        // Removes every area at once. Later calls recreate only the folders they touch.
        root.deleteRecursively()
    }

    /** Bytes taken by the decrypted media, for the backup estimate. */
    fun mediaBytes(): Long = dir(FileArea.MEDIA).walk().filter { it.isFile }.sumOf { it.length() }
}
