/*
 * Runs the send-preview screen for one chat. On first entry it opens either the system photo and
 * video picker or the camera app, and passes the resulting Uri strings to a view model keyed by
 * chat and source. The screen closes when that model reports done, or when the first pick or shot
 * comes back with nothing on screen. One MediaPreparer serves the view model, the camera target
 * file and the crop previews. While cropping, CropEditor replaces the whole screen and keeps its
 * own working spec until Apply hands it back.
 */
package dev.syvanex.zvonilka.feature.media

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.ImageLoader
import coil3.compose.AsyncImage
import dev.syvanex.zvonilka.core.ui.camera.rememberCameraStarter
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.feature.media.`ComposableSingletons$MediaPreviewScreenKt` as Slots

/**
 * The preview before sending: picks from the gallery or shoots with the camera app, then shows the
 * items with caption, original switch and crop, and sends them to [chatId].
 */
@Composable
internal fun MediaPreviewRoute(
    chatId: String,
    source: MediaSource,
    deps: MediaDeps,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one preparer across recompositions, so the view model factory below, the
    // camera starter and the crop editor all use the same instance within this composition.
    val preparer = remember { MediaPreparer(context) }
    // The key joins chat and source, so a chat opened from the gallery and from the camera gets
    // two separate models, for example "preview-42-GALLERY". The factory lambda runs only when no
    // model with that key is stored yet.
    val vm: MediaPreviewViewModel = viewModel(key = "preview-$chatId-$source") {
        MediaPreviewViewModel.create(chatId, deps.client.chats, preparer.asWork())
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val imageLoader = rememberMediaImageLoader(context)

    // The picker caps selection at MAX_ITEMS. An empty result means nothing was chosen: it closes
    // the screen only if no items are shown yet, and otherwise calls add with an empty list.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MediaPreviewViewModel.MAX_ITEMS),
    ) { uris ->
        if (uris.isEmpty() && vm.state.value.items.isEmpty()) onClose() else vm.add(uris.map(Uri::toString))
    }
    // The file the camera app writes into; kept across recreation while the camera is open.
    var capture by rememberSaveable { mutableStateOf<String?>(null) }
    // Both camera launchers share this callback. Clearing capture before acting means a second
    // result for the same launch finds null and is ignored. On failure, the file made for the
    // camera is discarded, and the screen closes if that leaves nothing to send.
    val onShot: (Boolean) -> Unit = { ok ->
        capture?.let { key ->
            capture = null
            if (ok) {
                vm.add(listOf(key))
            } else {
                vm.discard(key)
                if (vm.state.value.items.isEmpty()) onClose()
            }
        }
    }
    // TakePicture and CaptureVideo both report a Boolean, which is why one handler fits both
    // launchers.
    val photoCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), onShot)
    val videoCamera = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo(), onShot)
    // Anything the starter reports through onProblem goes to the view model, and the screen reads
    // state.cameraProblem further down.
    val startCamera = rememberCameraStarter(onProblem = vm::cameraFailed) {
        val video = source == MediaSource.CAMERA_VIDEO
        // The target file is created in the preparer's cache before launch. Its Uri is stored as a
        // String so rememberSaveable can restore it if the activity is recreated while the camera
        // app is in front.
        val uri = preparer.newCaptureUri(video)
        capture = uri.toString()
        if (video) videoCamera.launch(uri) else photoCamera.launch(uri)
    }
    // Every picker launch, the first one and the later "add" button alike, allows both images and
    // videos.
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
    // LaunchedEffect(Unit) runs again whenever the route enters composition anew, including after
    // recreation. The saved flag keeps the picker or camera from opening a second time.
    var started by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!started) {
            started = true
            if (source == MediaSource.GALLERY) pick() else startCamera()
        }
    }
    // Keyed on done, so the effect reruns when done flips and closes the screen only once it is
    // true.
    LaunchedEffect(state.done) { if (state.done) onClose() }

    // Plain remember rather than rememberSaveable, so a recreation reopens the preview with the
    // editor closed.
    var cropping by remember { mutableStateOf(false) }
    val current = state.current
    // The editor needs the probed dimensions in info, so an item whose info is still null cannot
    // be cropped even if cropping is set.
    if (cropping && current?.info != null) {
        CropEditor(
            preparer = preparer,
            key = current.key,
            info = current.info,
            initial = current.crop,
            onApply = {
                vm.applyCrop(it)
                cropping = false
            },
            onReset = vm::resetCrop,
            onClose = { cropping = false },
        )
        // The early return keeps the preview layout from being composed under the editor.
        return
    }

    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = Slots.closeIcon)
            // index is zero-based, so index 1 of five items shows "2 / 5". The counter stays blank
            // while the list is empty.
            Text(
                if (state.items.isEmpty()) "" else "${state.index + 1} / ${state.items.size}",
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            if (state.canCrop) IconButton(onClick = { cropping = true }, content = Slots.cropIcon)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // When nothing is shown yet, a lone spinner fills the centre. The spinner after the
            // when draws over the current image while sending, so both can appear only when
            // current exists.
            when {
                current == null && (state.loading || state.sending) -> CircularProgressIndicator(color = Color.White)
                current != null -> ItemImage(current, imageLoader, Modifier.fillMaxSize())
            }
            if (state.sending) CircularProgressIndicator(color = Color.White)
        }
        // An item problem takes precedence, and a camera problem shows only when there is none.
        val problem = state.problem?.messageRes ?: state.cameraProblem?.messageRes
        if (problem != null) {
            Text(stringResource(problem), color = Color(0xFFFF8A80), modifier = Modifier.padding(12.dp))
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The strip reuses ItemImage at 56dp and outlines the selected index. A tap only
            // changes the selection.
            state.items.forEachIndexed { i, item ->
                ItemImage(
                    item,
                    imageLoader,
                    Modifier
                        .size(56.dp)
                        .then(if (i == state.index) Modifier.border(2.dp, Color.White) else Modifier)
                        .clickable { vm.select(i) },
                )
            }
            // Only gallery sessions offer "add", and only while fewer than MAX_ITEMS items are
            // listed. The picker's own cap is fixed at MAX_ITEMS, so the view model's add has to
            // cope with going over.
            if (source == MediaSource.GALLERY && state.items.size < MediaPreviewViewModel.MAX_ITEMS) {
                TextButton(onClick = pick) { Text(stringResource(R.string.media_add), color = Color.White) }
            }
        }
        if (current != null) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
                OutlinedTextField(
                    value = current.caption,
                    onValueChange = vm::setCaption,
                    label = { Text(stringResource(R.string.media_caption)) },
                    modifier = Modifier.weight(1f),
                )
                // Removes by the current index from state, not by key.
                ZTextButton(stringResource(R.string.media_remove), onClick = { vm.remove(state.index) }, danger = true)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is one original switch for the whole batch, since state.original is not per
            // item.
            Switch(checked = state.original, onCheckedChange = vm::setOriginal)
            Text(stringResource(R.string.media_original), color = Color.White, modifier = Modifier.padding(start = 8.dp).weight(1f))
            ZButton(stringResource(R.string.media_send), onClick = vm::send, enabled = state.canSend)
        }
    }
}

/** A photo through Coil, or a play sign for a video. */
@Composable
private fun ItemImage(item: PreviewItem, imageLoader: ImageLoader, modifier: Modifier) {
    // Videos are not decoded here; both the main view and the strip show a grey box with a play
    // sign.
    if (item.isVideo) {
        Box(modifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = Color.White)
        }
    } else {
        AsyncImage(
            model = Uri.parse(item.shownKey),
            contentDescription = null,
            imageLoader = imageLoader,
            contentScale = ContentScale.Fit,
            modifier = modifier,
        )
    }
}

/** Turn, aspect and crop box over the photo; Apply hands back the spec. */
@Composable
private fun CropEditor(
    preparer: MediaPreparer,
    key: String,
    info: MediaInfo,
    initial: CropSpec?,
    onApply: (CropSpec) -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    var spec by remember { mutableStateOf(initial ?: CropSpec()) }
    var aspect by remember { mutableStateOf(CropAspect.FREE) }
    // The preview reloads only when key or the turn count changes, so dragging the box never
    // decodes again. A failed decode leaves null, which keeps the spinner showing.
    val bitmap by produceState<Bitmap?>(null, key, spec.quarterTurns) {
        value = runCatching { preparer.preview(Uri.parse(key), spec.quarterTurns) }.getOrNull()
    }
    // uw and uh come from the probed width and height and the turn count. They are passed to fit
    // and drag as the frame size for aspect handling.
    val (uw, uh) = CropMath.rotatedSize(info.width, info.height, spec.quarterTurns)
    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = Slots.cropCloseIcon)
            Spacer(Modifier.weight(1f))
            // Reset clears the local spec and aspect and tells the view model, but leaves the
            // editor open.
            TextButton(
                onClick = {
                    spec = CropSpec()
                    aspect = CropAspect.FREE
                    onReset()
                },
                content = Slots.cropResetText,
            )
            IconButton(
                onClick = { spec = CropMath.rotate(spec, aspect, info.width, info.height) },
                content = Slots.cropRotateIcon,
            )
            // Apply only hands back the spec; closing the editor is the route's onApply callback.
            IconButton(onClick = { onApply(spec) }, content = Slots.cropApplyIcon)
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            val bmp = bitmap
            if (bmp != null) {
                // The box takes the bitmap's aspect ratio, so the canvas covers exactly the image.
                // Fractions of the box between 0 and 1 then map to canvas pixels by multiplying by
                // size.
                Box(Modifier.aspectRatio(bmp.width.toFloat() / bmp.height)) {
                    Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
                    Canvas(
                        Modifier.fillMaxSize().pointerInput(aspect, uw, uh) {
                            var handle = CropHandle.MOVE
                            detectDragGestures(
                                onDragStart = { p -> handle = handleAt(spec.rect, p, Size(size.width.toFloat(), size.height.toFloat())) },
                            ) { change, drag ->
                                change.consume()
                                // Pixel deltas become fractions of the canvas: a 50px drag on a
                                // 500px-wide canvas passes 0.1.
                                spec = spec.copy(
                                    rect = CropMath.drag(
                                        spec.rect, handle, drag.x / size.width, drag.y / size.height,
                                        aspect, uw.toFloat(), uh.toFloat(),
                                    ),
                                )
                            }
                        },
                    ) {
                        // The stored rect is in fractions, scaled here by the canvas size to draw
                        // a 2dp outline.
                        val r = spec.rect
                        drawRect(
                            Color.White,
                            topLeft = Offset(r.left * size.width, r.top * size.height),
                            size = Size((r.right - r.left) * size.width, (r.bottom - r.top) * size.height),
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
            } else {
                CircularProgressIndicator(color = Color.White)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Choosing an aspect replaces the whole rect with fit's result, dropping any earlier
            // drag edits.
            CropAspect.entries.forEach { a ->
                TextButton(onClick = {
                    aspect = a
                    spec = spec.copy(rect = CropMath.fit(a, uw.toFloat(), uh.toFloat()))
                }) {
                    Text(
                        if (a == CropAspect.FREE) stringResource(R.string.media_crop_free) else a.label,
                        color = if (a == aspect) Color.White else Color.Gray,
                    )
                }
            }
        }
    }
}

/**
 * FREE maps to an empty string because its button uses a string resource instead.
 */
private val CropAspect.label: String
    get() = when (this) {
        CropAspect.FREE -> ""
        CropAspect.SQUARE -> "1:1"
        CropAspect.R4_3 -> "4:3"
        CropAspect.R16_9 -> "16:9"
    }

/** The corner within reach of [p], or the whole box. */
private fun handleAt(rect: NormRect, p: Offset, size: Size): CropHandle {
    // Reach is one eighth of the shorter canvas side: 800x600 gives 75px.
    val reach = minOf(size.width, size.height) / 8
    fun near(x: Float, y: Float) = kotlin.math.abs(p.x - x * size.width) < reach && kotlin.math.abs(p.y - y * size.height) < reach
    // Corners are tested in a fixed order, so on a box small enough to have several corners in
    // reach, top-left wins. A touch away from all corners moves the whole box.
    return when {
        near(rect.left, rect.top) -> CropHandle.TOP_LEFT
        near(rect.right, rect.top) -> CropHandle.TOP_RIGHT
        near(rect.left, rect.bottom) -> CropHandle.BOTTOM_LEFT
        near(rect.right, rect.bottom) -> CropHandle.BOTTOM_RIGHT
        else -> CropHandle.MOVE
    }
}
