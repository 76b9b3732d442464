package dev.syvanex.zvonilka.feature.media

import android.content.Context
import android.widget.Toast
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.protocol.MediaKind

/**
 * Save the viewer's current item to the gallery and toast the outcome.
 * Kind and mime fall back to a sniff of the file and a default when the
 * message carries none.
 */
internal suspend fun saveMediaNow(
    vm: MediaViewerViewModel,
    id: String,
    media: MessageMedia?,
    context: Context,
) {
    val file = vm.localFile(id)
    // Kind is resolved before the null check only to pick a default mime; with no file it falls
    // back to photo.
    val kind = media?.kind ?: if (file != null) sniffKind(file) else MediaKind.PHOTO
    val mime = media?.mime ?: if (kind == MediaKind.PHOTO) "image/jpeg" else "video/mp4"
    // Without a local copy there is nothing to save, so the failure toast shows regardless of
    // metadata.
    if (file == null) {
        Toast.makeText(context, R.string.media_save_failed, Toast.LENGTH_SHORT).show()
        return
    }
    val ok = GallerySaver.save(context, file, kind, mime)
    Toast.makeText(
        context,
        if (ok) R.string.media_saved else R.string.media_save_failed,
        Toast.LENGTH_SHORT,
    ).show()
}
