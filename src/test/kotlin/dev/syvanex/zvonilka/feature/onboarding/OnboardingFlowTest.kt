/*
 * Walks the onboarding graph under Robolectric with clients built the way the app builds them,
 * each with its own Room database and file folder, all talking to a StubServer. registered makes
 * an account on another client, so the login, reset and restore tests have something to sign into.
 * show mounts the graph next to a Chats destination that only shows CHATS, so reaching that text
 * marks the end of onboarding. Waits time out after 15 s and dump the semantics tree.
 */
package dev.syvanex.zvonilka.feature.onboarding

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.room.Room
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.impl.ImplOptions
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.crypto.KdfParams
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The onboarding graph with the real ViewModels and client against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Started with the test instance and closed in stop, so each test has its own server.
     */
    private val server = StubServer().start()
    private val config = ClientConfig(server.baseUrl, 1)
    /**
     * Assigned inside setContent by show, so a test can navigate directly, as
     * resetLinkSetsNewPassword does.
     */
    private lateinit var nav: NavHostController

    @After fun stop() = server.close()

    private fun show(client: ZvonClient, start: Any) = rule.setContent {
        ZvonilkaTheme {
            nav = rememberNavController()
            NavHost(nav, start) {
                // prepareAvatar throws, so any step that reaches it fails the test.
                onboardingGraph(nav, OnboardingDeps(client, config, prepareAvatar = { _, _ -> error("no avatar here") }))
                composable<Routes.Chats> { Text("CHATS") }
            }
        }
    }

    /**
     * On timeout, rethrows with the printed semantics tree so the failure shows what was on
     * screen.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" in\n" + rule.onRoot().printToString(), e)
    }
    private fun click(text: String) =
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds the field by its label text and replaces its whole content.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    /** A user registered on another device, with its keys on the server. */
    private fun registered(): Pair<ZvonClient, Me> = newClient("first").let {
        // The cast fails the test unless registering with the admin invite token returns Ok.
        it to (runBlocking { it.auth.register(server.adminInviteToken, "sasha", PASSWORD, "Саша") } as Outcome.Ok).value
    }

    @Test
    fun inviteIsCheckedThenAccountRegisteredAndCallsSetUp() {
        val client = newClient("new")
        show(client, Routes.InvitePaste())
        // A well-formed link to an unknown invite must be rejected before the valid one is tried.
        type("Ссылка или код", server.baseUrl + "/i/no-such-invite")
        click("Продолжить")
        waitFor("Приглашение недействительно")
        type("Ссылка или код", server.adminInviteUrl)
        click("Продолжить")
        waitFor("Зарегистрироваться")
        type("Логин", "sasha")
        type("Пароль", PASSWORD)
        type("Повторите пароль", PASSWORD)
        type("Ник", "Саша")
        click("Зарегистрироваться")
        waitFor("Настройка звонков")
        // Fallback push starts off until the user turns it on.
        assertFalse(client.push.fallbackEnabled.value)
        // The screen must have a single toggle, and turning it on must flip the client's
        // fallbackEnabled.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(client.push.fallbackEnabled.value)
    }

    @Test
    fun wrongPasswordShowsErrorThenSecondDeviceStartsFresh() {
        // The account exists only through the first client; second starts empty.
        registered()
        val second = newClient("second")
        show(second, Routes.Login)
        type("Логин", "sasha")
        type("Пароль", "wrong-password")
        click("Войти")
        waitFor("Неверный логин или пароль")
        type("Пароль", PASSWORD)
        click("Войти")
        // A correct login on a fresh client offers restoring; starting over must reach chats and
        // clear needsRestore.
        waitFor("Начать заново")
        click("Начать заново")
        waitFor("CHATS")
        assertFalse(second.auth.needsRestore.value)
    }

    @Test
    fun resetLinkSetsNewPassword() {
        val (admin, me) = registered()
        // The registering client requests a reset link for the same user.
        val link = runBlocking { admin.admin.resetLink(me.userId) }
        // Parses the link with the same config as the graph; !! fails if it yields no route.
        val route = DeepLinks.parse((link as Outcome.Ok).value.url, config)!!.route
        val other = newClient("other")
        show(other, Routes.Welcome)
        // Opens the route as a followed link would, on the UI thread where the NavController
        // lives.
        rule.runOnUiThread { nav.navigate(route) }
        type("Новый пароль", "new-password1")
        type("Повторите пароль", "new-password1")
        click("Сохранить пароль")
        waitFor("Создать аккаунт")
        // The new password must work for a login on the same client.
        assertTrue(runBlocking { other.auth.login("sasha", "new-password1") } is Outcome.Ok)
    }

    @Test
    fun backupFileIsRestoredWithItsPassword() {
        val first = registered().first
        val file = File(rule.activity.cacheDir, "copy.zvb")
        // The export flow's last progress must be Done before the file is used.
        runBlocking { file.outputStream().use { assertEquals(Progress.Done, first.backup.export(it, "backup-pass1", false).last()) } }
        val second = newClient("second")
        // second logs in first, so the restore screen works on a signed-in account.
        runBlocking { assertTrue(second.auth.login("sasha", PASSWORD) is Outcome.Ok) }
        show(second, Routes.RestoreChoice)
        click("Восстановить из копии")
        rule.waitForIdle()
        // Takes the file picker the screen launched and answers it with the backup's Uri.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The chosen file's name must show before the password is typed.
        waitFor("Файл: copy.zvb")
        type("Пароль копии", "backup-pass1")
        click("Восстановить")
        waitFor("CHATS")
        assertFalse(second.auth.needsRestore.value)
    }

    /** A client as app/AppContainer builds it, with its own database and files. */
    private fun newClient(name: String): ZvonClientImpl {
        // Installed before AesGcmSecretCipher.keystore() below is called.
        StubKeyStore.install()
        val app = rule.activity.application
        // The database and file folder are named by client, so two clients in one test keep
        // separate data.
        val db = Room.databaseBuilder(app, ZvonDatabase::class.java, "$name.db").build()
        val files = AndroidFileStore(File(app.filesDir, name))
        val options = ImplOptions(backupKdf = KdfParams(1024, 1, 1))
        // Returns only after awaitReady completes, so a test can use the client at once.
        return ZvonClientImpl(config, RoomLocalStore(db, AesGcmSecretCipher.keystore()), files, OkHttpTransport(), options = options)
            .also { runBlocking { it.awaitReady() } }
    }

    private companion object {
        /**
         * The password for the account that registered creates and that the login and restore
         * tests use.
         */
        const val PASSWORD = "password1"
    }
}
