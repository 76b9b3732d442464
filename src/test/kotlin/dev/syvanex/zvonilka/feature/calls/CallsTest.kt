/*
 * Tests calls end to end under Robolectric: each party is a ZvonClientImpl with an in-memory Room
 * database, registered on a StubServer and given a CallController and CallsDeps. Calls are
 * started, accepted, declined and ended through the controllers or by tapping the Compose UI.
 * until then polls while idling the main looper, where the screen picks up the controller's state.
 * Checks cover call phases and end reasons, participant flags, audio routes, the call log, a reply
 * message and the missed-call notification.
 */
package dev.syvanex.zvonilka.feature.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.valueOrNull
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.calls.engine.CallPhase
import dev.syvanex.zvonilka.feature.calls.engine.EndReason
import dev.syvanex.zvonilka.feature.calls.engine.ParticipantStatus
import dev.syvanex.zvonilka.feature.calls.ui.CallScreen
import dev.syvanex.zvonilka.feature.calls.ui.callsGraph
import dev.syvanex.zvonilka.feature.chats.ChatsDeps
import dev.syvanex.zvonilka.feature.chats.chatsGraph
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls end to end: real clients, engines and WebRtcPeerFactory against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val clients = mutableListOf<ZvonClientImpl>()

    /**
     * calls and call are getters, so call always reads the controller's current activeCall value
     * instead of one captured at construction.
     */
    private class Party(val id: String, val client: ZvonClientImpl, val deps: CallsDeps) {
        val calls get() = deps.controller
        val call get() = calls.activeCall.value
    }

    @Before fun setUp() {
        StubKeyStore.install()
        // Microphone, camera and notification permissions are granted before any test starts a
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        server = StubServer().start()
    }

    @After fun tearDown() {
        // Every client made by parties is closed here, before the server stops.
        clients.forEach { it.close() }
        server.close()
    }

    /** Registers [nicks] (the first by the admin invite, the rest by its invites); each gets a controller. */
    private fun parties(vararg nicks: String): List<Party> = runBlocking {
        // mapIndexed runs in order, so index 0 is registered with adminInviteToken before any
        // later party asks clients[0] for an invite.
        val registered = nicks.mapIndexed { i, nick ->
            val db = Room.inMemoryDatabaseBuilder(app, ZvonDatabase::class.java).build()
            val client = ZvonClientImpl(
                ClientConfig(server.baseUrl, 1),
                RoomLocalStore(db, AesGcmSecretCipher.keystore()),
                AndroidFileStore(File(app.cacheDir, "u$i")),
                OkHttpTransport(),
            ).also { clients += it }
            // Each client is awaited as ready and set to the foreground before it registers.
            client.awaitReady()
            client.setForeground(true)
            val invite = if (i == 0) server.adminInviteToken else clients[0].directory.createInvite().valueOrNull!!.url.substringAfterLast('/')
            client to client.auth.register(invite, "user$i", "password1", nick).valueOrNull!!.userId
        }
        // Directories are refreshed only after every party has registered, so each can see all the
        // others.
        registered.map { (client, id) ->
            client.directory.refresh()
            val controller = CallController(app, client.calls, client.directory)
            // The CallsDeps send lambda posts text into the DM with the given user; the last
            // callback does nothing.
            Party(id, client, CallsDeps(controller, client.calls, client.directory, { to, text -> client.chats.sendText(ChatId.dm(to), text) }, { _, _, _ -> }))
        }
    }

    /** Polls [what]; the main looper, where the screen picks up the controller's state, is idled between polls. */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Waits for the screen, which follows the call's state a frame later, to show [text]. */
    private fun shows(text: String) = until { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    /** Taps [text] once the screen shows it. */
    private fun tap(text: String) {
        shows(text)
        rule.onNodeWithText(text).performClick()
    }

    private fun connect(a: Party, b: Party) {
        // startOutgoing must return true; b accepts only once ringing, and both sides must reach
        // Active before connect returns.
        assertTrue(a.calls.startOutgoing(b.id, false))
        until { b.call?.phase == CallPhase.Ringing }
        b.calls.accept()
        until { a.call?.phase == CallPhase.Active && b.call?.phase == CallPhase.Active }
    }

    @Test fun outgoingAudioCallConnectsHangsUpAndBothLogsHoldIt() {
        val (a, b) = parties("Алиса", "Боб")
        rule.setContent { ZvonilkaTheme { CallScreen(a.deps) {} } }
        connect(a, b)
        val callId = a.call!!.callId
        tap("Завершить")
        // The end reason depends on the side: HANGUP for the one who tapped, REMOTE_HANGUP for the
        // other.
        until { a.call?.phase == CallPhase.Ended(EndReason.HANGUP) && b.call?.phase == CallPhase.Ended(EndReason.REMOTE_HANGUP) }
        // Each party's call log must hold the same callId as ANSWERED; runBlocking reads the log
        // flow's current first value on every poll.
        for (p in listOf(a, b)) until { runBlocking { p.client.calls.log.first() }.any { it.callId == callId && it.outcome == CallOutcome.ANSWERED } }
    }

    @Test fun incomingCallRingsOnTheScreenIsDeclinedAndABusyUserEndsBusy() {
        val (a, b, c) = parties("Алиса", "Боб", "Карл")
        rule.setContent { ZvonilkaTheme { CallScreen(b.deps) {} } }
        a.calls.startOutgoing(b.id, false)
        until { b.call?.phase == CallPhase.Ringing }
        // b's screen shows the caller's nickname while ringing.
        shows("Алиса")
        c.calls.startOutgoing(b.id, false)
        // A third caller reaching b while b is ringing ends with BUSY.
        until { c.call?.phase == CallPhase.Ended(EndReason.BUSY) }
        tap("Отклонить")
        // Declining on b's screen ends a's call with DECLINED.
        until { a.call?.phase == CallPhase.Ended(EndReason.DECLINED) }
    }

    @Test fun muteCameraAndAudioRouteReachThePeer() {
        val (a, b) = parties("Алиса", "Боб")
        rule.setContent { ZvonilkaTheme { CallScreen(a.deps) {} } }
        connect(a, b)
        tap("Выключить микрофон")
        rule.onNodeWithText("Включить камеру").performClick()
        // After a turns the microphone off and the camera on, b's only participant entry must show
        // mic false and camera true.
        until { b.call!!.participants.single().let { !it.mic && it.camera } }
        until { a.calls.audioRoutes.value.available.size > 1 }
        // Waits for more than one route so that a route other than the current one can be picked.
        val other = a.calls.audioRoutes.value.let { r -> r.available.first { it != r.current } }
        // The route button is labelled "Звук: " plus the current route's name; tapping it lists
        // the routes by name.
        rule.onNodeWithText("Звук: ${a.calls.audioRoutes.value.current!!.name}").performClick()
        rule.onNodeWithText(other.name).performClick()
        until { a.calls.audioRoutes.value.current == other }
    }

    @Test fun aThirdUserIsAddedToTheCall() {
        val (a, b, c) = parties("Алиса", "Боб", "Карл")
        rule.setContent { ZvonilkaTheme { CallScreen(a.deps) {} } }
        connect(a, b)
        tap("Добавить")
        rule.onNodeWithText("Карл").performClick()
        until { c.call?.phase == CallPhase.Ringing }
        c.calls.accept()
        // After adding Карл and his accept, each of the three sees two participants, both
        // CONNECTED.
        until { listOf(a, b, c).all { p -> p.call!!.participants.size == 2 && p.call!!.participants.all { it.status == ParticipantStatus.CONNECTED } } }
    }

    @Test fun theCallLogListsCallsAndARowRedials() {
        val (a, b) = parties("Алиса", "Боб")
        a.calls.startOutgoing(b.id, false)
        until { b.call?.phase == CallPhase.Ringing }
        b.calls.decline()
        until { a.call?.isOver == true }
        a.calls.dismiss()
        // Both parties dismiss their ended calls before the navigation UI is shown.
        b.calls.dismiss()
        // Callbacks are no-ops and the picker lambda throws if it is ever reached.
        val chats = ChatsDeps(a.client, "1.0", { _, _ -> }, {}, { _, _ -> }, { _, _ -> error("no picker") })
        rule.setContent {
            ZvonilkaTheme {
                val nav = rememberNavController()
                // Starting at Routes.Chats with both graphs in one NavHost lets the menu lead to
                // the call log.
                NavHost(nav, startDestination = Routes.Chats) { chatsGraph(nav, chats); callsGraph(nav, a.deps) }
            }
        }
        rule.onNodeWithContentDescription("Меню").performClick()
        tap("Звонки")
        tap("Боб")
        // Tapping Боб's row in the log redials, which shows as b ringing again.
        until { b.call?.phase == CallPhase.Ringing }
    }

    @Test fun anIncomingCallIsAnsweredWithAMessage() {
        val (a, b) = parties("Алиса", "Боб")
        rule.setContent { ZvonilkaTheme { CallScreen(b.deps) {} } }
        a.calls.startOutgoing(b.id, false)
        until { b.call?.phase == CallPhase.Ringing }
        tap("Ответить сообщением")
        rule.onNodeWithText("Перезвоню позже").performClick()
        // Answering with the preset reply ends a's call as DECLINED and puts that text as the last
        // message of one of a's chats.
        until { a.call?.phase == CallPhase.Ended(EndReason.DECLINED) }
        until { runBlocking { a.client.chats.chats.first() }.any { it.lastMessage?.text == "Перезвоню позже" } }
    }

    @Test fun aMissedCallPostsItsNotification() {
        val (a, b) = parties("Алиса", "Боб")
        a.calls.startOutgoing(b.id, false)
        until { b.call?.phase == CallPhase.Ringing }
        a.calls.hangup()
        // a hangs up before b answers, so b's call ends as MISSED.
        until { b.call?.phase == CallPhase.Ended(EndReason.MISSED) }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The shadow NotificationManager's posted notifications are searched for one whose text is
        // the caller's nickname.
        until { posted.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Алиса" } }
    }
}
