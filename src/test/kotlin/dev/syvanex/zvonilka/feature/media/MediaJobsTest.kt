/*
 * Tests sending, receiving, downloading and viewing media through the real screens, with alice
 * sending and bob receiving in a TestWorld. Each test calls start first. It builds the world,
 * opens alice's DM with bob, and collects bob's NewMessage events into arrived on a background
 * scope; bobReceived then blocks until enough have come. Pickers and the camera are answered
 * through Robolectric's activity shadow, and screen coroutines run when idleUntil idles the main
 * looper. With slow set, every downloaded body goes through Slow, so a transfer is still running
 * when the test cancels it.
 */
package dev.syvanex.zvonilka.feature.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.HttpRequest
import dev.syvanex.zvonilka.client.core.api.HttpStream
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.MediaKind
import dev.syvanex.zvonilka.testing.TestWorld
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.nio.ByteBuffer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics give real bitmap encoding, decoding and drawing, which the crop sizes and the
 * screenshot band check rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest {
    /** The screens' coroutines on the main looper, as on a device: the rule's default resumes them inline on the IO thread that ends a withContext, where a Toast has no Looper. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * Test inputs go under its filesDir; the media screens' files are looked for under
     * cacheDir/media.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs the collector launched in start; tearDown cancels it before the world closes.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Built inside each test by start; tearDown closes it only if start got that far.
     */
    private var world: TestWorld? = null
    private lateinit var alice: ZvonClientImpl
    private lateinit var bob: ZvonClientImpl
    /**
     * Set by start: toBob is the DM alice opened with bob, and fromAlice is that chat seen from
     * bob's side.
     */
    private var toBob = ChatId("")
    private var fromAlice = ChatId("")
    /**
     * Written by the collector coroutine and read on the test thread, hence the synchronized list.
     */
    private val arrived = Collections.synchronizedList(mutableListOf<ClientEvent.NewMessage>())

    /** Native graphics (and its JNI class cache) loaded on this thread before any background decode. */
    @Before fun warmGraphics() {
        // Creating, drawing into, reading, PNG-encoding and decoding a one-pixel bitmap exercises
        // these native paths once on this thread.
        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(0xFF3366CC.toInt())
        bmp.copyPixelsToBuffer(ByteBuffer.allocate(4))
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    /**
     * Cancels the collector first, then closes the world if one was built.
     */
    @After fun tearDown() { scope.cancel(); world?.close() }

    /** Alice and Bob in the foreground, Bob's new messages collected; [slow] slows downloads. */
    private fun start(slow: Boolean = false) {
        // With slow, the world's transport is wrapped in Slow, which caps each body read.
        val w = TestWorld(transport = { if (slow) Slow(it) else it }).also { world = it }
        alice = w.user("alice")
        bob = w.user("bob")
        // Both users are foregrounded before any messaging, as they would be while a screen shows.
        listOf(alice, bob).forEach { it.setForeground(true) }
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // subscribed before the sends that follow.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { bob.events.collect { if (it is ClientEvent.NewMessage) arrived += it } }
        // Alice picks Bob from her directory, as the app does, so she must have it fresh.
        toBob = runBlocking { alice.directory.refresh(); alice.chats.openDm(id(bob)) }
        // bob addresses the same DM by alice's id.
        fromAlice = ChatId.dm(id(alice))
    }

    /**
     * The cast throws if the client is not logged in.
     */
    private fun id(c: ZvonClientImpl) = (c.session.value as SessionState.LoggedIn).me.userId

    /** Bob's new messages, in arrival order, once [count] have come. */
    private fun bobReceived(count: Int): List<ClientEvent.NewMessage> {
        // Polls every 100 ms for up to a minute, and check fails with the count that did arrive.
        // The returned copy holds every event so far, so it may be longer than count.
        val until = System.currentTimeMillis() + 60_000
        while (arrived.size < count) {
            check(System.currentTimeMillis() < until) { "only ${arrived.size} of $count arrived" }
            Thread.sleep(100)
        }
        return arrived.toList()
    }

    /**
     * Writes a w by h JPEG into filesDir: a solid fill with a white band across the height range
     * from 45% to 55%. For 400x300 the band covers y from 135 to 165.
     */
    private fun jpeg(name: String, w: Int, h: Int): File = File(app.filesDir, name).apply {
        outputStream().use {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                eraseColor(0xFF3366CC.toInt())
                Canvas(this).drawRect(0f, h * 0.45f, w.toFloat(), h * 0.55f, Paint().apply { color = Color.WHITE })
            }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    /** Where the photo's white middle stripe shows in the screen's middle column, or null. */
    private fun stripeY(): Double? {
        val view = rule.activity.findViewById<View>(android.R.id.content)!!
        // Renders the content view into a bitmap, then scans the middle column from 1/5 to 17/20
        // of its height. Pixels with red and blue above 200, as in the white band, are averaged
        // into the band's centre; on a 1000 px shot, rows 200 through 849 are scanned.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return (shot.height / 5 until shot.height * 17 / 20)
            .filter { y -> shot.getPixel(shot.width / 2, y).let { Color.red(it) > 200 && Color.blue(it) > 200 } }
            .takeIf { it.isNotEmpty() }?.average()
    }

    /** Waits for [ok] while the main looper, where the screens' coroutines run, is idled. */
    private fun idleUntil(ok: () -> Boolean) = rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    /**
     * True once any node shows exactly this text.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The host app behind the last activity started for a result answers [data]. */
    private fun answer(data: Intent?, write: (Intent) -> Unit = {}) {
        val shadow = shadowOf(rule.activity)
        // Takes the newest activity launched for a result; write lets the test act as the other
        // app before answering, as the camera test does.
        val started = shadow.nextStartedActivityForResult
        write(started.intent)
        // Delivers RESULT_OK with data to the activity, which hands it to the screen's result
        // callback.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun sendPhoto(name: String, w: Int, h: Int, kind: MediaKind = MediaKind.PHOTO, bytes: Int = 0) = runBlocking {
        // With bytes > 0, the file holds a counting byte pattern instead of an image, which is
        // enough to give a video a size to download.
        val file = if (bytes > 0) File(app.filesDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) } else jpeg(name, w, h)
        val mime = if (kind == MediaKind.PHOTO) "image/jpeg" else "video/mp4"
        // The test fails unless alice's send returns Ok.
        assertTrue(alice.chats.sendMedia(toBob, PreparedMedia(file, kind, mime, w, h, null, ByteArray(0), false)) is Outcome.Ok)
    }

    @Test
    fun twoPickedPhotosOneCroppedAndCaptionedAreSentAndArrive() {
        start()
        // Two images of different sizes, so the cropped one can be told apart from the untouched
        // one.
        val a = Uri.fromFile(jpeg("a.jpg", 400, 300))
        val b = Uri.fromFile(jpeg("b.jpg", 300, 200))
        var closed = false
        rule.setContent {
            // closed is set by the route's close callback, which sending leads to.
            ZvonilkaTheme { MediaPreviewRoute(toBob.value, MediaSource.GALLERY, MediaDeps(alice)) { closed = true } }
        }
        // Lets the route launch its gallery picker before answer takes that intent.
        rule.waitForIdle()
        // Both Uris come back in one ClipData, as a multi-select pick returns them.
        answer(Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } })
        idleUntil { has("1 / 2") }
        rule.onNodeWithContentDescription("Обрезать").performClick()
        idleUntil { has("1:1") }
        // A square crop of the first item.
        rule.onNodeWithText("1:1").performClick()
        rule.onNodeWithContentDescription("Применить").performClick()
        // The crop is applied once a file appears under cacheDir/media; the caption is typed after
        // that.
        idleUntil { File(app.cacheDir, "media").list().orEmpty().isNotEmpty() }
        rule.onNodeWithText("Подпись").performTextInput("Закат")
        rule.onNodeWithText("Отправить").performClick()
        idleUntil { closed }

        val got = bobReceived(2)
        assertEquals("Закат", got[0].preview)
        // Downloads each message as bob and decodes the stored file to read its size.
        val sizes = got.map { m ->
            runBlocking { bob.media.download(m.messageId) }
            val f = runBlocking { bob.media.localFile(m.messageId) }!!
            BitmapFactory.decodeFile(f.path).let { it.width to it.height }
        }
        // Cropping 400x300 to 1:1 gives 300x300, the largest square it holds, while the second
        // image arrives at its own 300x200.
        assertEquals(listOf(300 to 300, 300 to 200), sizes)
    }

    @Test
    fun cameraCaptureReachesThePreview() {
        start()
        // With the permission granted, the route goes on to the capture intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        rule.setContent {
            ZvonilkaTheme { MediaPreviewRoute(toBob.value, MediaSource.CAMERA_PHOTO, MediaDeps(alice)) {} }
        }
        rule.waitForIdle()
        // Acting as the camera app, the test checks the action and writes a 640x480 JPEG under
        // cacheDir/media, named by the output Uri's last segment. The result then returns with no
        // data, as a capture to EXTRA_OUTPUT does.
        answer(null) { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            jpeg("shot.jpg", 640, 480).copyTo(File(app.cacheDir, "media/" + out.lastPathSegment), overwrite = true)
        }
        // One captured item reaches the preview, ready to send.
        idleUntil { has("1 / 1") }
        rule.onNodeWithText("Отправить").assertExists()
    }

    @Test
    fun incomingPhotoDownloadsByPolicyVideoWaitsThenDownloadsAndCancels() {
        // Makes the active network cellular with internet, the condition the automatic download
        // policy is tested under.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // With reads capped at 16 KiB and 40 ms each, a 3,000,000-byte body needs 184 reads, about
        // 7.4 s, so the video is caught mid-download.
        start(slow = true)
        sendPhoto("p.jpg", 200, 100)
        sendPhoto("v.mp4", 320, 240, MediaKind.VIDEO, bytes = 3_000_000)
        val (photo, video) = bobReceived(2)
        // Each message paired with its kind and bob's transfer-state flow for it.
        val items = listOf(photo.messageId to MediaKind.PHOTO, video.messageId to MediaKind.VIDEO).map { (id, kind) -> Triple(id, kind, bob.media.transfer(id)) }
        rule.setContent {
            val scope = rememberCoroutineScope()
            ZvonilkaTheme {
                Column {
                    // One bubble per message once its flow has emitted; download and cancel run on
                    // the composition's scope.
                    items.forEach { (id, kind, flow) ->
                        val state by flow.collectAsState(null)
                        // No early return here: it would skip composition groups and shift remembered slots.
                        state?.let { s ->
                            MediaBubbleContent(
                                MessageMedia(kind, "", 320, 240, null, 0, ByteArray(0)), s,
                                onOpen = {},
                                onDownload = { scope.launch { bob.media.download(id) } },
                                onCancel = { scope.launch { bob.media.cancel(id) } },
                            )
                        }
                    }
                }
            }
        }
        // The photo downloads with no tap, while the video must still wait for one.
        idleUntil { runBlocking { bob.media.transfer(photo.messageId).first() } is MediaTransferState.Ready }
        assertTrue(runBlocking { bob.media.transfer(video.messageId).first() } is MediaTransferState.NotDownloaded)
        // Only the video can offer a download button now, so the single match is its button.
        rule.onNodeWithContentDescription("Скачать").performClick()
        // The cancel button shows while the slowed download is running.
        idleUntil { rule.onAllNodesWithContentDescription("Отменить").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Отменить").performClick()
        // After cancelling, the state must return to NotDownloaded and still be there after the
        // extra pause, so a late read has not moved it on.
        idleUntil { runBlocking { bob.media.transfer(video.messageId).first() } is MediaTransferState.NotDownloaded }
        rule.waitForIdle()
        Thread.sleep(300)
        assertTrue(runBlocking { bob.media.transfer(video.messageId).first() } is MediaTransferState.NotDownloaded)
    }

    @Test
    fun viewerSavesAPhotoToTheGalleryAndForwardsIt() {
        start()
        sendPhoto("p.jpg", 200, 100)
        val photo = bobReceived(1).single()
        // Records the id that the viewer passes to onShare.
        var forwarded: String? = null
        rule.setContent {
            ZvonilkaTheme { MediaViewerRoute(photo.messageId, fromAlice.value, MediaDeps(bob, onShare = { forwarded = it })) {} }
        }
        // Waits until bob holds the photo's file locally, so the viewer has something to draw.
        idleUntil { runBlocking { bob.media.localFile(photo.messageId) } != null }
        // zoomed in by a double tap, the photo follows the finger that drags it
        idleUntil { stripeY() != null }
        // The double tap zooms in; the band's new centre is the reference for the drag.
        rule.onRoot().performTouchInput { doubleClick() }
        rule.waitForIdle()
        val zoomed = stripeY()!!
        rule.onRoot().performTouchInput { swipeDown(centerY, centerY + 60f) }
        rule.waitForIdle()
        // A 60 px downward drag must move the band by 60 px, give or take 15.
        assertEquals(60.0, stripeY()!! - zoomed, 15.0)
        rule.onNodeWithText("Сохранить").performClick()
        // The toast is posted from a main-looper coroutine, which idleUntil lets run.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Сохранено в галерею", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Переслать").performClick()
        // Forwarding must hand over the viewed message's id.
        assertEquals(photo.messageId, forwarded)
    }
}

/** Stream bodies read slowly, so a download can be caught halfway. */
private class Slow(private val t: Transport) : Transport by t {
    /**
     * Wraps each response body so that every read returns at most 16 KiB and then sleeps 40 ms.
     * Status and headers pass through unchanged, and all other Transport calls reach t by
     * delegation.
     */
    override suspend fun openStream(request: HttpRequest): HttpStream = t.openStream(request).let { s ->
        HttpStream(s.status, s.headers, object : FilterInputStream(s.body) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, minOf(len, 16 * 1024)).also { Thread.sleep(40) }
        })
    }
}
