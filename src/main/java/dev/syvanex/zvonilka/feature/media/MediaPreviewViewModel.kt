package dev.syvanex.zvonilka.feature.media

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatsApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.core.ui.camera.CameraProblem
import dev.syvanex.zvonilka.protocol.Limits
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Adapts [MediaPreparer], which works on [Uri]s, to the VM's [MediaWork]
 * seam, which works on strings.
 */
internal fun MediaPreparer.asWork(): MediaWork = object : MediaWork {
    // Each call parses the string afresh, so callers must pass a string form of a Uri.
    override suspend fun probe(contentUri: String) = this@asWork.probe(Uri.parse(contentUri))
    override fun freeBytes() = this@asWork.freeBytes()
    override suspend fun prepare(contentUri: String, original: Boolean): PrepareResult =
        this@asWork.prepare(Uri.parse(contentUri), original)
    // The rendered Uri goes back as its string form so the VM never handles Uri.
    override suspend fun renderCrop(contentUri: String, crop: CropSpec): String =
        this@asWork.renderCrop(Uri.parse(contentUri), crop).toString()
    // Keys are parsed as Uris, so they must be strings this adapter produced.
    override fun discard(key: String) = this@asWork.discard(Uri.parse(key))
}

/**
 * State for the preview screen: the selected items, which one is shown, the original toggle,
 * the crops and the send progress. File work is delegated to [MediaWork], uploads to [ChatsApi].
 */
class MediaPreviewViewModel private constructor(
    private val chatId: String,
    private val chats: ChatsApi,
    private val work: MediaWork,
) : ViewModel() {

    private val _state = MutableStateFlow(PreviewState())
    val state: StateFlow<PreviewState> = _state.asStateFlow()

    /**
     * Adds the given keys, skipping duplicates and keys already shown, up to [MAX_ITEMS] in
     * total. The new items are probed in the background.
     */
    fun add(keys: List<String>) {
        val have = _state.value.items
        val fresh = keys.distinct()
            .filter { k -> have.none { it.key == k } }
            .take(MAX_ITEMS - have.size)
        if (fresh.isEmpty()) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val probed = fresh.map { PreviewItem(it, runCatching { work.probe(it) }.getOrNull()) }
            _state.update { s ->
                s.copy(
                    items = (s.items + probed).take(MAX_ITEMS),
                    loading = false,
                    freeBytes = work.freeBytes(),
                )
            }
        }
    }

    /** Records why the camera failed, so the preview can show it. */
    fun cameraFailed(problem: CameraProblem) {
        _state.update { it.copy(cameraProblem = problem) }
    }

    /** Deletes a capture the user no longer wants. */
    fun discard(key: String) = work.discard(key)

    /** Selects the item under the pager; an index out of range is ignored. */
    fun select(index: Int) {
        _state.update { s ->
            if (index in s.items.indices) s.copy(index = index) else s
        }
    }

    /**
     * Drops an item the user changed their mind about, and deletes whatever it wrote -- the
     * original and any crop.
     */
    fun remove(index: Int) {
        // Read before the update so the files of the removed item can still be deleted afterwards.
        val item = _state.value.items.getOrNull(index) ?: return
        _state.update { s ->
            val items = s.items.filterNot { it.key == item.key }
            // Keeps the index inside the shorter list; an empty list gives 0.
            s.copy(items = items, index = s.index.coerceAtMost((items.size - 1).coerceAtLeast(0)))
        }
        discardFiles(item)
    }

    /** Updates the caption of the shown item, cut to 10,000 characters. Trimmed when sent. */
    fun setCaption(text: String) = updateCurrent { it.copy(caption = text.take(Limits.MESSAGE_MAX_CHARS)) }

    /** Toggles sending the originals; refreshes the free space and clears earlier rejections. */
    fun setOriginal(on: Boolean) =
        _state.update { it.copy(original = on, freeBytes = work.freeBytes(), rejected = emptyMap()) }

    /** Shows a cropped preview of the frame, replacing any earlier one. */
    fun applyCrop(spec: CropSpec) {
        val s = _state.value
        val item = s.current ?: return
        if (!s.canCrop) return
        viewModelScope.launch {
            // A failed render is ignored.
            val cropped = runCatching { work.renderCrop(item.key, spec) }.getOrNull() ?: return@launch
            // Reread after the render: the item may have been removed while rendering, and its old
            // crop is needed to free it afterwards.
            val before = _state.value.items.firstOrNull { it.key == item.key }
            if (before == null) {
                // The item is gone, so nobody else will ever free this render.
                work.discard(cropped)
                return@launch
            }
            _state.update { s ->
                s.copy(items = s.items.map { if (it.key == item.key) it.copy(crop = spec, croppedKey = cropped) else it })
            }
            // The earlier crop is deleted only after the state points to the new one, so the
            // screen never shows a deleted file.
            before.croppedKey?.let { work.discard(it) }
        }
    }

    /** Removes the crop preview; the original file is untouched. */
    fun resetCrop() {
        // Taken before the update, which drops the reference to this file.
        val old = _state.value.current?.croppedKey
        updateCurrent { it.copy(crop = null, croppedKey = null) }
        old?.let { work.discard(it) }
    }

    /**
     * Prepares and uploads every item, in order, with each one's caption.
     *
     * Stops at the first failure and leaves the rest on screen; sent items are removed as they
     * are confirmed.
     */
    fun send() {
        // Sending works from this snapshot: captions, crops and the original toggle changed after
        // this point are not picked up.
        val s = _state.value
        if (!s.canSend) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            for (item in s.items) {
                val ok = when (val result = work.prepare(item.shownKey, s.original)) {
                    is PrepareResult.Ready -> {
                        val caption = item.caption.trim().ifEmpty { null }
                        val sent = chats.sendMedia(ChatId(chatId), result.media, caption)
                        // Only a failed upload deletes the prepared file; after success it is left
                        // to the upload.
                        if (sent !is Outcome.Ok) result.media.file.delete()
                        sent is Outcome.Ok
                    }
                    is PrepareResult.Rejected -> {
                        // Rejections are keyed by item key, so they survive removals that shift
                        // indices; setOriginal clears them.
                        _state.update { s -> s.copy(rejected = s.rejected + (item.key to result.problem)) }
                        false
                    }
                }
                if (!ok) {
                    _state.update { s ->
                        s.copy(
                            sending = false,
                            index = s.items.indexOfFirst { it.key == item.key }.coerceAtLeast(0),
                        )
                    }
                    return@launch
                }
                // Remove from state only after the upload is confirmed, so a failure leaves the
                // item in place and the user can see which photo is stuck.
                _state.update { s -> s.copy(items = s.items.filterNot { it.key == item.key }, index = 0) }
                discardFiles(item)
            }
            _state.update { it.copy(sending = false, done = true) }
        }
    }

    /** Deletes the files of the items still on screen. */
    override fun onCleared() {
        // Files of items already sent were deleted as each one was confirmed, so only what is left
        // is cleaned up here.
        _state.value.items.forEach(::discardFiles)
    }

    private fun discardFiles(item: PreviewItem) {
        work.discard(item.key)
        item.croppedKey?.let { work.discard(it) }
    }

    private fun updateCurrent(change: (PreviewItem) -> PreviewItem) {
        _state.update { s ->
            val current = s.current ?: return@update s
            s.copy(items = s.items.map { if (it.key == current.key) change(it) else it })
        }
    }

    companion object {
        /** Most items the preview holds at once. */
        const val MAX_ITEMS = 10

        internal fun create(chatId: String, chats: ChatsApi, work: MediaWork) =
            MediaPreviewViewModel(chatId, chats, work)
    }
}
