package dev.syvanex.zvonilka.feature.settings.platform

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import dev.syvanex.zvonilka.feature.settings.vm.BackupTarget
import java.io.File
import java.io.IOException
import java.io.OutputStream

/** Writes the backup to a temp file, then copies it into the document the user picked ([uri]). */
class DocumentBackupTarget(
    private val context: Context,
    private val uri: Uri,
    fallbackName: String,
) : BackupTarget {
    private val temp = File(context.cacheDir, "backup.tmp")

    override val displayName: String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: fallbackName

    override fun openTemp(): OutputStream = temp.outputStream()

    override fun commit() {
        val out = context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("no output for $uri")
        out.use { o -> temp.inputStream().use { it.copyTo(o) } }
        temp.delete()
    }

    override fun abort() {
        temp.delete()
        // The picker already created the (empty) document; leave nothing half-written behind.
        if (DocumentsContract.isDocumentUri(context, uri)) DocumentsContract.deleteDocument(context.contentResolver, uri)
    }
}
