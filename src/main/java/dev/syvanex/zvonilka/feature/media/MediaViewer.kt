/*
 * Shows a chat's media fullscreen. The route waits for the paged media list to load around the
 * tapped message, then shows a pager of pages. Each page watches its own transfer state, starts
 * its download and shows a zoomable image, a video, a retry button, or a thumbnail with a spinner.
 * A chrome overlay follows the visible page's message to fill the title and to drive save and
 * share. The start index uses null to mean "still searching" and -1 to mean "show only the tapped
 * message without a pager".
 */
package dev.syvanex.zvonilka.feature.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.paging.LoadState
import coil3.ImageLoader
import coil3.compose.AsyncImage
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File
import kotlinx.coroutines.launch

/**
 * Translucent black behind both bars, so the white icons and text stay readable over bright media.
 */
private val ViewerBar = Color(0x66000000)

/** Fullscreen media viewer paging over the chat's media. */
@Composable
fun MediaViewerRoute(
    messageId: String,
    chatId: String?,
    deps: MediaDeps,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The key holds the message id, so each opened message gets its own view model instance. The
    // chat id is wrapped in ChatId only when one was passed.
    val vm: MediaViewerViewModel = viewModel(key = "viewer-$messageId") {
        MediaViewerViewModel(deps.client, chatId?.let(::ChatId))
    }
    val items = vm.media.collectAsLazyPagingItems()
    val imageLoader = rememberMediaImageLoader(context)
    // Start page once the list has loaded around the tapped id.
    var start by remember { mutableStateOf<Int?>(if (chatId == null) -1 else null) }
    // Reruns on every change of item count or load state until a start page is chosen. If the
    // tapped id sits at index 7 once loaded, start becomes 7. If it is not found while 10 items
    // are loaded and appending has not ended, item 9 is read to pull the next page. If the refresh
    // has finished and no more pages remain, start becomes -1.
    LaunchedEffect(items.itemCount, items.loadState) {
        // Once chosen, the start must not change, because the pager state below is created from it
        // only once.
        if (start != null) return@LaunchedEffect
        // The snapshot holds nulls for placeholders that are not yet loaded, so only loaded items
        // can match.
        val pos = items.itemSnapshotList.indexOfFirst { it?.id == messageId }
        when {
            pos >= 0 -> start = pos
            items.loadState.refresh !is LoadState.Loading -> {
                val appendEnd = items.loadState.append.endOfPaginationReached
                if (!appendEnd && items.itemCount > 0) {
                    // Indexing with get, unlike peek, tells Paging the item was accessed, which
                    // requests the next append and so reruns this effect.
                    items[items.itemCount - 1] // page back toward the anchor
                } else if (items.loadState.refresh is LoadState.NotLoading) {
                    start = -1
                }
            }
        }
    }
    // Header/action-bar follow the visible page.
    var currentId by remember { mutableStateOf(messageId) }
    var current by remember { mutableStateOf<Message?>(null) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Copied into a local value so the null and -1 checks smart-cast.
        val s = start
        if (s == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        } else if (s == -1) {
            // Single-page fallback: with no message, the page must infer the media kind from the
            // downloaded file.
            ViewerPage(messageId, null, vm, imageLoader, active = true)
        } else {
            // The page count is a lambda read again on each layout, so the pager grows as more
            // pages are appended.
            val pager = rememberPagerState(initialPage = s, pageCount = { items.itemCount })
            // Uses peek so that tracking the visible page never triggers loads. The bound check
            // covers a list that shrank below the current page.
            LaunchedEffect(pager.currentPage, items.itemCount) {
                if (pager.currentPage < items.itemCount) {
                    items.peek(pager.currentPage)?.let {
                        current = it
                        currentId = it.id
                    }
                }
            }
            // Pages are keyed by message id, so each page keeps its remembered state when items
            // are inserted before it.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                reverseLayout = true,
                key = items.itemKey { it.id },
            ) { page ->
                val m = items[page] ?: return@HorizontalPager
                // Only the settled current page is active, so videos on neighbouring pages that
                // are composed stay paused.
                ViewerPage(m.id, m, vm, imageLoader, active = page == pager.currentPage)
            }
        }
        // Chrome overlays.
        ViewerChrome(
            id = currentId,
            message = current,
            vm = vm,
            deps = deps,
            onBack = onClose,
        )
    }
}

/**
 * Overlay with a top bar (back, title, overflow menu) and a bottom action bar, both acting on the
 * page given by id.
 */
@Composable
private fun ViewerChrome(
    id: String,
    message: Message?,
    vm: MediaViewerViewModel,
    deps: MediaDeps,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while the message is unknown or its body is not media; in that case the view model's
    // save receives null.
    val media = (message?.body as? MessageBody.Media)?.media
    // Launched in this composition's scope, so a running save is cancelled if the chrome leaves
    // composition.
    val saveNow: () -> Unit = {
        scope.launch { vm.save(id, media, context) }
    }
    // Storage permission callback: the save runs only if the user grants it, otherwise a failure
    // toast is shown.
    val writePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            saveNow()
        } else {
            Toast.makeText(context, R.string.media_save_failed, Toast.LENGTH_SHORT).show()
        }
    }
    // The runtime write permission is asked for only on SDK levels that GallerySaver reports as
    // needing it and only when it is not yet held. Otherwise the save starts at once.
    val onSave: () -> Unit = {
        if (
            GallerySaver.needsWritePermission(Build.VERSION.SDK_INT) &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            writePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveNow()
        }
    }
    // Whether the overflow menu is open; it closes before either item's action runs.
    var menu by remember { mutableStateOf(false) }

    // Top bar and action bar pinned to opposite edges.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ViewerBar)
                .height(ZvonilkaTheme.dimens.topBarHeight)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = stringResource(R.string.chatlist_back),
                    tint = Color.White,
                )
            }
            // Uses the "you" string for outgoing messages, otherwise the author's nickname, or
            // empty if there is none. The result is formatted with the relative send time into the
            // title string, and the title is empty while no message is known.
            Text(
                text = message?.let {
                    val author = if (it.outgoing) {
                        stringResource(R.string.media_you)
                    } else {
                        it.author?.nickname.orEmpty()
                    }
                    stringResource(
                        R.string.media_title,
                        author,
                        dateTimeText(it.sentAtMs, DateStyle.RELATIVE),
                    )
                }.orEmpty(),
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = Color.White,
                maxLines = 1,
                style = ZvonilkaTheme.type.chatTitle,
            )
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(
                        Icons.Rounded.MoreVert,
                        contentDescription = stringResource(R.string.chat_more),
                        tint = Color.White,
                    )
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.media_save)) },
                        onClick = {
                            menu = false
                            onSave()
                        },
                    )
                    // The Share item and the Forward action below both call the same deps.onShare
                    // with the visible id.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.media_share)) },
                        onClick = {
                            menu = false
                            deps.onShare(id)
                        },
                    )
                }
            }
        }
        // The bottom bar gets extra bottom padding on top of the vertical padding, which lifts the
        // actions away from the screen edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ViewerBar)
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            ViewerAction(
                icon = Icons.AutoMirrored.Rounded.Forward,
                label = stringResource(R.string.media_forward),
                onClick = { deps.onShare(id) },
            )
            ViewerAction(
                icon = Icons.Rounded.Download,
                label = stringResource(R.string.media_save),
                onClick = onSave,
            )
        }
    }
}

/**
 * Icon over label. Because clickable comes before padding, the padded area also takes taps.
 */
@Composable
private fun ViewerAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

@Composable
private fun ViewerPage(
    id: String,
    message: Message?,
    vm: MediaViewerViewModel,
    imageLoader: ImageLoader,
    active: Boolean,
) {
    // The transfer flow is remembered per id, so recomposition does not fetch it again. The
    // initial null falls through to the spinner branch.
    val state by remember(id) { vm.transfer(id) }.collectAsStateWithLifecycle(initialValue = null)
    val media = (message?.body as? MessageBody.Media)?.media
    // Runs on each state change and starts a download only when the file is reported as not yet
    // downloaded.
    LaunchedEffect(state) {
        if (state is MediaTransferState.NotDownloaded) vm.download(id)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (val s = state) {
            is MediaTransferState.Ready -> {
                // Prefers the kind carried by the message and sniffs the file only when no media
                // info is known, as in the single-page fallback.
                val kind = media?.kind ?: sniffKind(s.file)
                if (kind == MediaKind.VIDEO) {
                    VideoPlayer(s.file, active)
                } else {
                    ZoomableImage(s.file, imageLoader)
                }
            }
            MediaTransferState.Unavailable -> Text(
                stringResource(R.string.media_unavailable),
                color = Color.White,
                fontSize = 14.sp,
            )
            is MediaTransferState.Failed -> IconButton(onClick = { vm.download(id) }) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = stringResource(R.string.media_retry),
                    tint = Color.White,
                )
            }
            else -> {
                // Thumbnail placeholder behind the spinner while transferring.
                val thumb = media?.let { rememberThumbnail(it.thumbnailJpeg) }
                // The thumbnail shows only when the message carries media whose thumbnail could be
                // turned into a bitmap.
                if (thumb != null) {
                    Image(
                        bitmap = thumb,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Fraction of bytes done, for example 512 of 2048 gives 0.25. A zero total gives 0
                // and avoids division by zero. Other states give null, which shows an
                // indeterminate spinner.
                val progress = when (s) {
                    is MediaTransferState.Downloading ->
                        if (s.totalBytes > 0) s.bytesDone.toFloat() / s.totalBytes else 0f
                    is MediaTransferState.Uploading ->
                        if (s.totalBytes > 0) s.bytesDone.toFloat() / s.totalBytes else 0f
                    else -> null
                }
                if (progress != null) {
                    CircularProgressIndicator(progress = { progress }, color = Color.White)
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }
    }
}

/** Pinch-zoom / pan / double-tap-zoom photo (loaded via Coil). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ZoomableImage(file: File, imageLoader: ImageLoader) {
    // Zoom and pan are remembered per file, so a new file starts at 1x and centred.
    var scale by remember(file) { mutableFloatStateOf(1f) }
    var offset by remember(file) { mutableStateOf(Offset.Zero) }
    // Each pinch multiplies the scale, which is then clamped to 1..MAX_ZOOM: at 4x, a 1.5 pinch
    // gives 6, stored as 5.
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, MAX_ZOOM)
        // Pan is already in screen pixels, as the translation is, so the image follows the finger
        // at any zoom; at 1x the offset resets so the image cannot drift.
        offset = if (scale == 1f) Offset.Zero else offset + pan
    }
    AsyncImage(
        model = file,
        contentDescription = null,
        imageLoader = imageLoader,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(file) {
                // Double tap toggles between fully reset and DOUBLE_TAP_ZOOM, keeping the offset
                // when zooming in.
                detectTapGestures(onDoubleTap = {
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        scale = DOUBLE_TAP_ZOOM
                    }
                })
            }
            .transformable(transform, canPan = { scale > 1f })
            .graphicsLayer {
                // Scale and translation are applied in the draw layer only, so layout size and hit
                // area stay full-screen.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
    )
}

@OptIn(UnstableApi::class)
@Composable
private fun VideoPlayer(file: File, active: Boolean) {
    val context = LocalContext.current
    // One player per file, prepared at once so it is ready to play. The DisposableEffect below
    // releases it when the file changes or the page leaves composition.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    // Playback follows active, so swiping to another page pauses and returning resumes.
    LaunchedEffect(active) { player.playWhenReady = active }
    // The factory runs once per view and binds the player with the built-in controls enabled.
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { this.player = player; useController = true } },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Scale applied by a double tap on an unzoomed image.
 */
private const val DOUBLE_TAP_ZOOM = 2.5f
/**
 * Upper bound for pinch zoom; the lower bound is 1x.
 */
private const val MAX_ZOOM = 5f

/** The Coil loader of the viewer's photos, kept for the composition. */
@Composable
internal fun rememberMediaImageLoader(context: Context): ImageLoader =
    remember(context) { ImageLoader.Builder(context).build() }

/** Best-effort photo/video sniff when the message carried no media kind. */
internal fun sniffKind(file: File): MediaKind {
    // Bounds-only decoding reads the image header without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, opts)
    // Any file that BitmapFactory cannot decode has no positive width, so it is treated as video.
    return if (opts.outWidth > 0) MediaKind.PHOTO else MediaKind.VIDEO
}
