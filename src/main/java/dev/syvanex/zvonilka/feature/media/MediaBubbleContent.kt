/*
 * Draws the inside of a chat media bubble from a MessageMedia and its MediaTransferState.
 * MediaBubbleContent first makes one auto-download attempt per media value. It then returns either
 * an unavailable placeholder or a fixed-width box sized by bubbleHeight, holding the photo file or
 * the decoded thumbnail under a per-state overlay. That overlay is built from ProgressRing,
 * CircleIcon and OverlayPill. Opening, downloading and cancelling stay with the caller through the
 * three callbacks; the only state kept here is the autoTried flag. Previews render each transfer
 * state inside PreviewFrame.
 */
package dev.syvanex.zvonilka.feature.media

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.core.ui.components.BubbleStatus
import dev.syvanex.zvonilka.core.ui.components.MediaMetaPill
import dev.syvanex.zvonilka.core.ui.components.ThemePreviews
import dev.syvanex.zvonilka.core.ui.format.Formats
import dev.syvanex.zvonilka.core.ui.format.SizeUnit
import dev.syvanex.zvonilka.core.ui.format.fileSizeText
import dev.syvanex.zvonilka.core.ui.theme.ZRadius
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File

/**
 * What a media bubble shows, chosen purely from the transfer `state`: the figure
 * is the thumbnail, play button, download button, or per-phase ring.
 */
@Composable
internal fun MediaBubbleContent(
    media: MessageMedia,
    state: MediaTransferState,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    meta: (@Composable () -> Unit)? = null,
) {
    val colors = ZvonilkaTheme.colors
    // Media that arrives not downloaded is fetched once when the auto-download policy allows it; a
    // transfer the user cancelled stays cancelled.
    val context = LocalContext.current
    // Keyed on media, so the flag resets only when a different media argument arrives and stays
    // true across recompositions of the same one.
    var autoTried by remember(media) { mutableStateOf(false) }
    // The boolean key restarts the effect only when the state enters or leaves NotDownloaded, so
    // progress updates inside Downloading do not relaunch it.
    LaunchedEffect(media, state is MediaTransferState.NotDownloaded) {
        if (state is MediaTransferState.NotDownloaded && !autoTried) {
            autoTried = true
            // The flag is set before the policy is asked, so a refusal also uses up the single
            // attempt and is not retried if the policy later changes its answer.
            if (AutoDownloadPolicy.shouldAutoDownload(context, media.kind, state.sizeBytes)) onDownload()
        }
    }
    // Inner corners follow the bubble's radius minus the media inset.
    val shape = RoundedCornerShape(ZRadius.bubble - ZvonilkaTheme.dimens.bubbleMediaInset)

    // Unavailable media gets a fixed-size placeholder instead of a preview.
    if (state is MediaTransferState.Unavailable) {
        // This placeholder ignores the media's dimensions and always takes 260 by 180 dp; unlike
        // the main box below, it draws a 1 dp shadow.
        Box(
            modifier
                .size(BUBBLE_WIDTH, 180.dp)
                .shadow(1.dp, shape)
                .clip(shape)
                .background(colors.bubbleIn),
        ) {
            Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(colors.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.onSurfaceVariant,
                    )
                }
                Text(
                    stringResource(R.string.media_unavailable),
                    color = colors.onSurfaceVariant,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            if (meta != null) {
                Box(Modifier.align(Alignment.BottomEnd).padding(8.dp)) { meta() }
            }
        }
        // Returning here keeps Unavailable out of the click mapping and the overlay branch below.
        return
    }

    // Decides whether a Ready file is decoded as a photo and whether a Ready bubble gets the play
    // button.
    val isVideo = media.kind == MediaKind.VIDEO

    // Ready media opens; media not downloaded yet, or whose download failed,
    // starts a download; during transfers the bubble itself is not clickable.
    val onTap: (() -> Unit)? = when (state) {
        is MediaTransferState.Ready -> onOpen
        is MediaTransferState.NotDownloaded -> onDownload
        is MediaTransferState.Failed -> onDownload
        else -> null
    }

    // Clipping comes before clickable, so the ripple stays inside the rounded corners. The black
    // background shows wherever no image is painted.
    Box(
        modifier
            .size(BUBBLE_WIDTH, bubbleHeight(media))
            .clip(shape)
            .background(Color.Black)
            .then(if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier),
    ) {
        // Ready photos decode their own file; everything else paints the
        // thumbnail that travels with the message.
        val thumbnail = rememberThumbnail(media.thumbnailJpeg)
        // With no else branch, a bubble that is neither a ready photo nor has a decodable
        // thumbnail shows only the black background.
        when {
            // Coil loads the local File; a ready video skips this branch because its file is not
            // an image, so it falls back to the thumbnail.
            state is MediaTransferState.Ready && !isVideo ->
                AsyncImage(
                    model = state.file,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            thumbnail != null ->
                Image(
                    bitmap = thumbnail,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
        }

        val figure = Modifier.align(Alignment.Center)
        val corner = Modifier.align(Alignment.TopStart).padding(8.dp)
        when (state) {
            is MediaTransferState.Uploading -> {
                // Only uploads are dimmed; the dim is drawn after the image and before the ring,
                // so it lies between them.
                Box(Modifier.fillMaxSize().background(MediaDim))
                // Both transfer directions share the ring, and tapping it reports onCancel
                // whichever way the bytes flow.
                ProgressRing(state.bytesDone, state.totalBytes, onCancel, figure)
                OverlayPill(progressText(state.bytesDone, state.totalBytes), corner)
            }
            is MediaTransferState.Downloading -> {
                ProgressRing(state.bytesDone, state.totalBytes, onCancel, figure)
                OverlayPill(progressText(state.bytesDone, state.totalBytes), corner)
            }
            is MediaTransferState.NotDownloaded -> {
                // The size pill uses the state's sizeBytes rather than media.sizeBytes.
                CircleIcon(Icons.Rounded.Download, stringResource(R.string.media_download), 56.dp, figure)
                OverlayPill(
                    stringResource(R.string.media_download_size, fileSizeText(state.sizeBytes)),
                    corner,
                )
            }
            is MediaTransferState.Failed ->
                CircleIcon(Icons.Rounded.Refresh, stringResource(R.string.media_retry), 56.dp, figure)
            is MediaTransferState.Ready -> if (isVideo) {
                // A Ready photo gets no figure at all, only the image and meta.
                CircleIcon(Icons.Rounded.PlayArrow, stringResource(R.string.media_play), 48.dp, figure)
                // Integer division truncates, so 47_000 ms and 47_999 ms both pass 47 seconds to
                // Formats.duration.
                media.durationMs?.let { OverlayPill(Formats.duration(it / 1000), corner) }
            }
            MediaTransferState.Unavailable -> Unit // Returned above; unreachable here.
        }

        if (meta != null) {
            Box(Modifier.align(Alignment.BottomEnd).padding(8.dp)) { meta() }
        }
    }
}

/**
 * Both figures use one unit, chosen by SizeUnit.of(total). Only the number part is taken from
 * done, while fileSizeText(total) supplies the total together with its unit.
 */
@Composable
fun progressText(done: Long, total: Long): String =
    stringResource(
        R.string.media_progress,
        Formats.fileSize(done, SizeUnit.of(total)).number,
        fileSizeText(total),
    )

/**
 * An else-free when expression, so the compiler requires every MediaProblem case to map to a
 * string resource.
 */
val MediaProblem.messageRes: Int
    get() = when (this) {
        MediaProblem.VideoTooLarge -> R.string.media_error_video_too_large
        MediaProblem.FileTooLarge -> R.string.media_error_file_too_large
        MediaProblem.NoSpace -> R.string.media_error_no_space
        MediaProblem.Unreadable -> R.string.media_error_unreadable
    }

/** Decodes the inline JPEG thumbnail once per array; null when it is empty or undecodable. */
@Composable
fun rememberThumbnail(jpeg: ByteArray): ImageBitmap? = remember(jpeg) {
    // The remember key is the array itself, and arrays compare by identity. A new array with the
    // same bytes is decoded again, and an empty one yields null without touching BitmapFactory.
    if (jpeg.isEmpty()) {
        null
    } else {
        // decodeByteArray returns null for bytes it cannot decode, so corrupt thumbnails end up as
        // null instead of throwing.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap()
    }
}

/**
 * Shared by both bubble variants and used as the reference width in bubbleHeight's scaling.
 */
private val BUBBLE_WIDTH = 260.dp

/** Height follows the media's aspect ratio, clamped to 150–340 dp; a fixed default when the size is unknown. */
private fun bubbleHeight(media: MessageMedia): Dp {
    // A zero or negative dimension means the size is unknown, so a fixed height is used: 180 dp
    // for video and 200 dp for everything else.
    if (media.width <= 0 || media.height <= 0) {
        return if (media.kind == MediaKind.VIDEO) 180.dp else 200.dp
    }
    // Scales the height to the 260 dp bubble width. A 2560×1920 photo gives 1920 × 260 / 2560 =
    // 195 dp, and a 1280×720 video gives 146.25 dp, which is clamped up to 150 dp.
    val shown = media.height * BUBBLE_WIDTH.value / media.width
    // Tall media hits the upper bound: a 1080×1920 portrait gives 1920 × 260 / 1080 ≈ 462 dp,
    // shown at 340 dp.
    return shown.coerceIn(150f, 340f).dp
}

/**
 * Clip comes before background so the pill colour is rounded, and padding comes after it so the
 * inset sits inside the coloured area.
 */
@Composable
fun OverlayPill(text: String, modifier: Modifier = Modifier) =
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(ZRadius.pill))
            .background(ZvonilkaTheme.colors.mediaPill)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )

/**
 * The icon is 60% of the circle, so 28.8 dp in the 48 dp play button and 33.6 dp in the 56 dp
 * circles.
 */
@Composable
private fun CircleIcon(
    icon: ImageVector,
    description: String,
    size: Dp,
    modifier: Modifier,
) = Box(
    modifier
        .size(size)
        .clip(CircleShape)
        .background(MediaCircle),
    contentAlignment = Alignment.Center,
) {
    Icon(
        icon,
        contentDescription = description,
        modifier = Modifier.size(size * 0.6f),
        tint = Color.White,
    )
}

/**
 * Determinate ring with a cancel icon; tapping it cancels the transfer.
 * The ring stays empty while the total is unknown.
 */
@Composable
private fun ProgressRing(
    done: Long,
    total: Long,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    // For example, 54_000_000 of 86_000_000 gives about 0.63. A done above total is held at 1, and
    // a total of zero or less gives 0 without dividing.
    val fraction = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    // The whole 56 dp circle is the cancel target, not just the icon; the 52 dp ring leaves a 2 dp
    // margin inside it.
    Box(
        modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(MediaCircle)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            progress = { fraction },
            modifier = Modifier.size(52.dp),
            color = Color.White,
            strokeWidth = 3.dp,
            trackColor = RingTrack,
        )
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.media_cancel),
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )
    }
}

/* ── Previews: one per state ────────────────────────────────────────────────── */

val MediaCircle = Color(0x80000000)
/**
 * MediaDim is a light black wash for uploads, RingTrack is translucent white under the ring's
 * progress arc, and MediaCircle backs every round figure.
 */
private val MediaDim = Color(0x33000000)
private val RingTrack = Color(0x40FFFFFF)

/**
 * The empty thumbnail makes rememberThumbnail return null, so non-ready previews show the black
 * background under their overlays.
 */
private val previewPhoto = MessageMedia(
    MediaKind.PHOTO, "image/jpeg", width = 2560, height = 1920, durationMs = null,
    sizeBytes = 8_400_000L, thumbnailJpeg = ByteArray(0),
)
private val previewVideo = MessageMedia(
    MediaKind.VIDEO, "video/mp4", width = 1280, height = 720, durationMs = 47_000L,
    sizeBytes = 86_000_000L, thumbnailJpeg = ByteArray(0),
)

/**
 * Wraps the bubble in the theme and chat background with no-op callbacks and a meta pill showing a
 * fixed time and an optional status.
 */
@Composable
private fun PreviewFrame(media: MessageMedia, state: MediaTransferState, status: BubbleStatus? = null) =
    ZvonilkaTheme {
        Box(Modifier.background(ZvonilkaTheme.colors.chatBackground).padding(12.dp)) {
            MediaBubbleContent(
                media = media,
                state = state,
                onOpen = {},
                onDownload = {},
                onCancel = {},
                meta = { MediaMetaPill(time = "12:41", status = status) },
            )
        }
    }

@ThemePreviews
@Composable
private fun MediaUploadingPreview() =
    PreviewFrame(
        previewPhoto,
        MediaTransferState.Uploading(bytesDone = 3_500_000L, totalBytes = 8_400_000L),
        status = BubbleStatus.Pending,
    )

/**
 * onDownload is empty here, so even if the policy allows an auto download, the state shown does
 * not change.
 */
@ThemePreviews
@Composable
private fun MediaNotDownloadedPreview() =
    PreviewFrame(previewVideo, MediaTransferState.NotDownloaded(86_000_000L))

@ThemePreviews
@Composable
private fun MediaDownloadingPreview() =
    PreviewFrame(
        previewVideo,
        MediaTransferState.Downloading(bytesDone = 54_000_000L, totalBytes = 86_000_000L),
    )

/**
 * Uses the photo sample, but the placeholder ignores it apart from the meta slot.
 */
@ThemePreviews
@Composable
private fun MediaUnavailablePreview() = PreviewFrame(previewPhoto, MediaTransferState.Unavailable)

/**
 * A Ready video shows the play button and a duration pill built from 47_000 ms, that is 47
 * seconds.
 */
@ThemePreviews
@Composable
private fun MediaReadyPreview() =
    PreviewFrame(previewVideo, MediaTransferState.Ready(File("preview.mp4")), status = BubbleStatus.Read)

/**
 * The error held by Failed is not read by MediaBubbleContent; only the retry icon and the failed
 * status pill appear.
 */
@ThemePreviews
@Composable
private fun MediaFailedPreview() =
    PreviewFrame(
        previewPhoto,
        MediaTransferState.Failed(ZvonError.Network),
        status = BubbleStatus.Failed,
    )
