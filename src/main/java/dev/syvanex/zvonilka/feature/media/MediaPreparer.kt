package dev.syvanex.zvonilka.feature.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads what the user picked or shot, makes the thumbnail and the file to send, renders crops and
 * deletes what it wrote. Its own files live in `cache/media`, which [MediaFileProvider] shares.
 */
class MediaPreparer(context: Context) {
    /**
     * The application context, so no Activity is held.
     */
    private val context = context.applicationContext
    private val resolver get() = context.contentResolver
    /**
     * A getter, so the directory is created again if the system has cleared the cache.
     */
    private val dir get() = File(context.cacheDir, "media").apply { mkdirs() }

    /** A fresh file for the camera app to write into, as a content Uri of [MediaFileProvider]. */
    fun newCaptureUri(video: Boolean): Uri =
        FileProvider.getUriForFile(context, MediaFileProvider.authority(context.packageName), newFile(video))

    /** Kind, mime, size and upright dimensions of [uri]; throws when it can't be read. */
    suspend fun probe(uri: Uri): MediaInfo = withContext(Dispatchers.IO) {
        val mime = mimeOf(uri)
        val size = sizeOf(uri)
        if (mime.startsWith("video/")) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, uri)
                // Missing or unparsable metadata reads as 0.
                fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull() ?: 0L
                val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                // A 90 or 270 rotation swaps the sides, so a 1920×1080 stream turned 90 is
                // reported 1080 wide and 1920 high.
                val turned = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 == 90L
                MediaInfo(
                    MediaKind.VIDEO, mime, size, if (turned) h else w, if (turned) w else h,
                    num(MediaMetadataRetriever.METADATA_KEY_DURATION),
                )
            } finally {
                r.release()
            }
        } else {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
            // A bounds-only decode leaves outWidth at -1 when the stream is not an image.
            check(o.outWidth > 0) { "not an image" }
            val turned = exifDegrees(uri) % 180 == 90
            MediaInfo(
                MediaKind.PHOTO, o.outMimeType ?: mime, size,
                if (turned) o.outHeight else o.outWidth, if (turned) o.outWidth else o.outHeight, null,
            )
        }
    }

    /** Bytes free where the prepared files are written. */
    fun freeBytes(): Long = dir.usableSpace

    /**
     * The file to send: the original copied as is, or a photo scaled to [PHOTO_MAX_SIDE] as JPEG.
     * A video is copied as is (no encoder is joined here), so the compressed ceiling of
     * [MediaLimits.checkPrepared] applies to the source.
     */
    internal suspend fun prepare(uri: Uri, original: Boolean): PrepareResult = withContext(Dispatchers.IO) {
        val info = probe(uri)
        val video = info.kind == MediaKind.VIDEO
        val file = newFile(video)
        var width = info.width
        var height = info.height
        var mime = info.mime
        val thumb: Bitmap?
        if (video || original) {
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            thumb = if (video) videoFrame(file) else decodeUpright(uri, THUMB_SIDE)
        } else {
            val bmp = decodeUpright(uri, PHOTO_MAX_SIDE)!!
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, it) }
            // The scaled bitmap's sides, not the source's, describe the file that is sent.
            width = bmp.width
            height = bmp.height
            mime = "image/jpeg"
            thumb = bmp
        }
        // Checked on the written file, so a scaled photo is judged by its JPEG size. A rejected
        // file is deleted before returning.
        val problem = MediaLimits.checkPrepared(info.kind, original, file.length())
        if (problem != null) {
            file.delete()
            return@withContext PrepareResult.Rejected(problem)
        }
        PrepareResult.Ready(
            PreparedMedia(file, info.kind, mime, width, height, info.durationMs, thumbnail(thumb), original),
        )
    }

    /** Renders [uri] turned and cropped by [crop] into a new JPEG file, and returns its Uri. */
    suspend fun renderCrop(uri: Uri, crop: CropSpec): Uri = withContext(Dispatchers.IO) {
        val src = decodeUpright(uri, PHOTO_MAX_SIDE)!!
        // Negative degrees, so each quarter turn goes counter-clockwise. The crop rect is then
        // mapped onto the turned size.
        val turned = turn(src, -90 * crop.quarterTurns)
        val px = CropMath.toPixels(crop.rect, turned.width, turned.height)
        val out = Bitmap.createBitmap(turned, px.left, px.top, px.width, px.height)
        val file = newFile(false)
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, it) }
        // A file Uri, which discard recognises by its scheme.
        Uri.fromFile(file)
    }

    /** [uri] upright and turned by [quarterTurns], small enough for the crop editor. */
    internal suspend fun preview(uri: Uri, quarterTurns: Int): Bitmap = withContext(Dispatchers.IO) {
        turn(decodeUpright(uri, PREVIEW_SIDE)!!, -90 * quarterTurns)
    }

    /** Deletes [uri] when it is one of this class's own files; picks from elsewhere stay. */
    fun discard(uri: Uri) {
        val file = when {
            uri.scheme == "file" -> File(uri.path ?: return)
            uri.authority == MediaFileProvider.authority(context.packageName) -> File(dir, uri.lastPathSegment ?: return)
            else -> return
        }
        // Only files directly inside cache/media are deleted.
        if (file.parentFile == dir) file.delete()
    }

    /**
     * Random names keep concurrent prepares from writing the same file.
     */
    private fun newFile(video: Boolean) = File(dir, "${UUID.randomUUID()}." + if (video) "mp4" else "jpg")

    /**
     * Unknown types fall back to JPEG. They are then probed as photos and rejected there if they
     * do not decode.
     */
    private fun mimeOf(uri: Uri): String =
        resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            ?: "image/jpeg"

    private fun sizeOf(uri: Uri): Long {
        if (uri.scheme == "file") return File(uri.path!!).length()
        val listed = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        }
        // The SIZE column can be missing or negative. In that case the stream is read to the end
        // and its bytes are counted.
        if (listed != null && listed >= 0) return listed
        var n = 0L
        resolver.openInputStream(uri)!!.use { s ->
            val buf = ByteArray(64 * 1024)
            while (true) n += s.read(buf).takeIf { it >= 0 } ?: break
        }
        return n
    }

    /**
     * Unreadable EXIF counts as no rotation.
     */
    private fun exifDegrees(uri: Uri): Int =
        runCatching { resolver.openInputStream(uri)!!.use { ExifInterface(it).rotationDegrees } }.getOrDefault(0)

    /** Decodes [uri] with its EXIF turn applied and its longer side at most [maxSide]. */
    private fun decodeUpright(uri: Uri, maxSide: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
        var sample = 1
        // Halves by powers of two while half the longer side still reaches maxSide. The decode
        // therefore stays at or above maxSide, and scaleDown does the last step. For a 6000 px
        // side with maxSide 2560, sample 2 decodes 3000 px, which is then scaled to 2560.
        while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bmp = resolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        return scaleDown(turn(bmp, exifDegrees(uri)), maxSide)
    }

    private fun turn(bmp: Bitmap, degrees: Int): Bitmap =
        if (degrees % 360 == 0) bmp
        else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)

    private fun scaleDown(bmp: Bitmap, maxSide: Int): Bitmap {
        val side = maxOf(bmp.width, bmp.height)
        if (side <= maxSide) return bmp
        return Bitmap.createScaledBitmap(
            bmp, (bmp.width.toLong() * maxSide / side).toInt().coerceAtLeast(1),
            (bmp.height.toLong() * maxSide / side).toInt().coerceAtLeast(1), true,
        )
    }

    private fun videoFrame(file: File): Bitmap? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.path)
            // No frame, or a retriever failure, gives null and so an empty thumbnail.
            r.frameAtTime
        } catch (_: RuntimeException) {
            null
        } finally {
            r.release()
        }
    }

    /** A JPEG of at most [Limits.THUMBNAIL_MAX_BYTES]; empty when there is no frame. */
    private fun thumbnail(frame: Bitmap?): ByteArray {
        val small = scaleDown(frame ?: return ByteArray(0), THUMB_SIDE)
        // Tries quality 70, 55, 40, 25 and then 10. The quality-10 result is returned whatever its
        // size.
        var quality = 70
        while (true) {
            val bytes = ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            if (bytes.size <= Limits.THUMBNAIL_MAX_BYTES || quality <= 10) return bytes
            quality -= 15
        }
    }

    private companion object {
        const val PHOTO_MAX_SIDE = 2560
        const val PHOTO_QUALITY = 85
        const val THUMB_SIDE = 160
        const val PREVIEW_SIDE = 1280
    }
}
