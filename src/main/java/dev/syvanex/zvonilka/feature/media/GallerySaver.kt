package dev.syvanex.zvonilka.feature.media

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a media file into the device gallery, in an app folder under Pictures or Movies.
 */
object GallerySaver {
    private const val FOLDER = "Звонилка"

    /**
     * Whether [sdkInt] lacks scoped writes via MediaStore (API 29+), so WRITE_EXTERNAL_STORAGE is
     * needed. From Android 10 we insert into the shared MediaStore collection without that
     * permission.
     */
    fun needsWritePermission(sdkInt: Int): Boolean = sdkInt < Build.VERSION_CODES.Q

    /** Saves [file] into the gallery. Returns `false` if saving fails. */
    suspend fun save(context: Context, file: File, kind: MediaKind, mime: String): Boolean =
        withContext(Dispatchers.IO) {
            val ext = when (kind) {
                MediaKind.PHOTO -> if (mime.contains("png")) "png" else "jpg"
                else -> "mp4"
            }
            // Millisecond timestamp keeps names distinct between saves; a clash within the same
            // millisecond goes to MediaStore or overwrites in the legacy path.
            val name = "zvonilka_${System.currentTimeMillis()}.$ext"
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveScoped(context, file, kind, mime, name)
                } else {
                    saveLegacy(context, file, kind, mime, name)
                }
            }.getOrDefault(false)
        }

    /** API 29+: insert into the shared collection without a permission. */
    internal fun saveScoped(context: Context, file: File, kind: MediaKind, mime: String, name: String): Boolean {
        val resolver = context.contentResolver
        val isPhoto = kind == MediaKind.PHOTO
        val collection =
            if (isPhoto) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (isPhoto) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES) + "/$FOLDER",
            )
            // IS_PENDING hides the entry from other apps until the copy finishes and the flag is
            // cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: return false
        try {
            resolver.openOutputStream(uri)?.use { sink ->
                file.inputStream().use { it.copyTo(sink) }
            } ?: error("no stream")
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            return true
        } catch (e: Exception) {
            // Deleting the half-written entry avoids leaving a broken item in the gallery before
            // the error is rethrown.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /** Before API 29: plant the file in the public dir, then hand it to MediaStore. */
    internal fun saveLegacy(context: Context, file: File, kind: MediaKind, mime: String, name: String): Boolean {
        val base =
            Environment.getExternalStoragePublicDirectory(
                if (kind == MediaKind.PHOTO) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES,
            )
        val dir = File(base, FOLDER).also { it.mkdirs() }
        val out = File(dir, name)
        // Overwrite replaces an existing file with the same name instead of failing.
        file.copyTo(out, overwrite = true)
        // Scanning is asynchronous with no callback, so true is returned before the gallery
        // indexes the file.
        MediaScannerConnection.scanFile(context, arrayOf(out.path), arrayOf(mime), null)
        return true
    }
}
