package dev.syvanex.zvonilka.feature.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private var env: TwoClients? = null

    @After fun tearDown() { env?.close() }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The host app behind the last activity started for a result answers [data]. */
    private fun answer(data: Intent?, write: (Intent) -> Unit = {}) {
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        write(started.intent)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun sendPhoto(e: TwoClients, name: String, w: Int, h: Int, kind: MediaKind = MediaKind.PHOTO, bytes: Int = 0) = runBlocking {
        val file = if (bytes > 0) File(e.app.filesDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) } else e.jpeg(name, w, h)
        val mime = if (kind == MediaKind.PHOTO) "image/jpeg" else "video/mp4"
        e.alice.chats.sendMedia(e.toBob, PreparedMedia(file, kind, mime, w, h, null, ByteArray(0), false))
    }

    @Test
    fun twoPickedPhotosOneCroppedAndCaptionedAreSentAndArrive() {
        val e = TwoClients().also { env = it }
        val a = Uri.fromFile(e.jpeg("a.jpg", 400, 300))
        val b = Uri.fromFile(e.jpeg("b.jpg", 300, 200))
        var closed = false
        rule.setContent {
            ZvonilkaTheme { MediaPreviewRoute(e.toBob.value, MediaSource.GALLERY, MediaDeps(e.alice)) { closed = true } }
        }
        rule.waitForIdle()
        answer(Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } })
        rule.waitUntil(10_000) { has("1 / 2") }
        rule.onNodeWithContentDescription("Обрезать").performClick()
        rule.waitUntil(10_000) { has("1:1") }
        rule.onNodeWithText("1:1").performClick()
        rule.onNodeWithContentDescription("Применить").performClick()
        rule.waitUntil(10_000) { File(e.app.cacheDir, "media").list().orEmpty().isNotEmpty() }
        rule.onNodeWithText("Подпись").performTextInput("Закат")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitUntil(60_000) { closed }

        val got = e.bobReceived(2)
        assertTrue(got[0].body.contains("Закат"))
        val sizes = got.map { m ->
            runBlocking { e.bob.media.download(m.id) }
            val f = runBlocking { e.bob.media.localFile(m.id) }!!
            BitmapFactory.decodeFile(f.path).let { it.width to it.height }
        }
        assertEquals(listOf(300 to 300, 300 to 200), sizes)
    }

    @Test
    fun cameraCaptureReachesThePreview() {
        val e = TwoClients().also { env = it }
        shadowOf(e.app).grantPermissions(android.Manifest.permission.CAMERA)
        rule.setContent {
            ZvonilkaTheme { MediaPreviewRoute(e.toBob.value, MediaSource.CAMERA_PHOTO, MediaDeps(e.alice)) {} }
        }
        rule.waitForIdle()
        answer(null) { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            e.jpeg("shot.jpg", 640, 480).copyTo(File(e.app.cacheDir, "media/" + out.lastPathSegment), overwrite = true)
        }
        rule.waitUntil(10_000) { has("1 / 1") }
        rule.onNodeWithText("Отправить").assertExists()
    }

    @Test
    fun incomingPhotoDownloadsByPolicyVideoWaitsThenDownloadsAndCancels() {
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val e = TwoClients(slowDownloads = true).also { env = it }
        sendPhoto(e, "p.jpg", 200, 100)
        sendPhoto(e, "v.mp4", 320, 240, MediaKind.VIDEO, bytes = 3_000_000)
        val (photo, video) = e.bobReceived(2)
        rule.setContent {
            val scope = rememberCoroutineScope()
            ZvonilkaTheme {
                Column {
                    listOf(photo.id to MediaKind.PHOTO, video.id to MediaKind.VIDEO).forEach { (id, kind) ->
                        val state by remember { e.bob.media.transfer(id) }.collectAsState(null)
                        val s = state ?: return@forEach
                        MediaBubbleContent(
                            MessageMedia(kind, "", 320, 240, null, 0, ByteArray(0)), s,
                            onOpen = {},
                            onDownload = { scope.launch { e.bob.media.download(id) } },
                            onCancel = { scope.launch { e.bob.media.cancel(id) } },
                        )
                    }
                }
            }
        }
        rule.waitUntil(60_000) { runBlocking { e.bob.media.transfer(photo.id).first() } is MediaTransferState.Ready }
        assertTrue(runBlocking { e.bob.media.transfer(video.id).first() } is MediaTransferState.NotDownloaded)
        rule.onNodeWithContentDescription("Скачать").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Отменить").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Отменить").performClick()
        rule.waitUntil(10_000) { runBlocking { e.bob.media.transfer(video.id).first() } is MediaTransferState.NotDownloaded }
        rule.waitForIdle()
        Thread.sleep(300)
        assertTrue(runBlocking { e.bob.media.transfer(video.id).first() } is MediaTransferState.NotDownloaded)
    }

    @Test
    fun viewerSavesAPhotoToTheGalleryAndForwardsIt() {
        val e = TwoClients().also { env = it }
        sendPhoto(e, "p.jpg", 200, 100)
        val photo = e.bobReceived(1).single()
        var forwarded: String? = null
        rule.setContent {
            ZvonilkaTheme { MediaViewerRoute(photo.id, e.fromAlice.value, MediaDeps(e.bob, onShare = { forwarded = it })) {} }
        }
        rule.waitUntil(60_000) { runBlocking { e.bob.media.localFile(photo.id) } != null }
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сохранено в галерею", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Переслать").performClick()
        assertEquals(photo.id, forwarded)
    }
}
