package dev.syvanex.zvonilka.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import android.app.RemoteInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.notify.MessageNotifier
import dev.syvanex.zvonilka.app.push.BootReceiver
import dev.syvanex.zvonilka.app.push.FallbackService
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.testing.TestWorld
import java.security.KeyStore
import java.security.Security
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts: ZvonilkaApp, MainActivity and the NavHost, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ZvonilkaApp::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: ZvonilkaApp get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private fun launch(intent: Intent = MainActivity.launchIntent(app)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    private fun waitFor(what: String, timeoutMs: Long = 20_000, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The admin invites the others; it exists before any test logs in as another user. */
    @Before fun admin() {
        world.admin
        // on a device the system starts the manifest's startup provider before the first activity
        Robolectric.setupContentProvider(InitializationProvider::class.java, "dev.syvanex.zvonilka.app.androidx-startup")
    }

    /** The app's own account, registered from the app's client. */
    private fun signUp(login: String): Me = runBlocking {
        val me = (app.container.client.auth.register(world.invite(), login, TestWorld.PASSWORD, login) as Outcome.Ok).value
        withTimeout(20_000) { app.container.client.push.fallbackEnabled.first { it } }
        me
    }

    @Test
    fun startsOnWelcomeAndAfterLoginShowsTheChatList() {
        world.user("lena")
        launch()
        waitText("У меня есть аккаунт")
        rule.onNodeWithText("У меня есть аккаунт").performClick()
        rule.onNodeWithText("Логин").performTextReplacement("lena")
        rule.onNodeWithText("Пароль").performTextReplacement(TestWorld.PASSWORD)
        rule.onNodeWithText("Войти").performClick()
        // a second device of the account chooses between a backup and a fresh start
        waitText("Начать заново")
        rule.onNodeWithText("Начать заново").performClick()
        waitText("Чаты")
        // the version shown in settings is the build's own
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Настройки").performClick()
        waitText("О приложении")
        rule.onNodeWithText("О приложении").performScrollTo().performClick()
        waitText("Версия ${BuildConfig.VERSION_NAME}")
    }

    @Test
    fun messageNotificationRepliesInlineMarksReadAndStaysQuietForTheOpenChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = signUp("mira")
        val bob = world.user("bob")
        runBlocking { bob.directory.refresh() }
        val dm = ChatId.dm(me.userId)
        val fromBob = ChatId.dm(bob.session.value.let { (it as dev.syvanex.zvonilka.client.core.api.SessionState.LoggedIn).me.userId })
        runBlocking { bob.chats.sendText(dm, "привет") }
        waitFor("notification") { notifications.activeNotifications.any { it.tag == fromBob.value } }

        val reply = notifications.activeNotifications.first { it.tag == fromBob.value }.notification.actions
            .first { it.remoteInputs != null }
        val intent = shadowOf(reply.actionIntent).savedIntent
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence(MessageNotifier.KEY_REPLY, "ответ") })
        app.sendBroadcast(intent)
        waitFor("reply at bob") { runBlocking { bob.chats.chats.first() }.any { it.lastMessage?.text == "ответ" } }
        waitFor("notification cleared") { notifications.activeNotifications.none { it.tag == fromBob.value } }

        // the notification's intent opens the chat; a message there posts nothing
        launch(MainActivity.openChatIntent(app, fromBob.value))
        waitText("ответ")
        runBlocking { bob.chats.sendText(dm, "ещё") }
        waitText("ещё")
        assertTrue(notifications.activeNotifications.none { it.tag == fromBob.value })
    }

    @Test
    fun fallbackServiceRunsWithoutAPushTokenAndComesBackAfterBoot() {
        signUp("fedor")
        waitFor("fallback started") { shadowOf(app).nextStartedService?.component?.className == FallbackService::class.java.name }
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        waitFor("fallback after boot") { shadowOf(app).nextStartedService?.component?.className == FallbackService::class.java.name }
    }

    @Test
    fun inviteAndResetLinksOpenTheirScreens() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("${world.server.baseUrl}/i/${world.invite()}")))
        waitText("Зарегистрироваться")
        val kira = world.user("kira")
        val kiraId = (kira.session.value as dev.syvanex.zvonilka.client.core.api.SessionState.LoggedIn).me.userId
        val link = runBlocking { (world.admin.admin.resetLink(kiraId) as Outcome.Ok).value.url }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        waitText("Сохранить пароль")
    }

    @Test
    fun dialogsShowWhenTheKeyStoreIsDownTheSessionIsRevokedAndSecretsAreLost() {
        launch()
        // the key store is gone while the app writes its first secret
        val provider = Security.getProvider("AndroidKeyStore")
        Security.removeProvider("AndroidKeyStore")
        Thread { signUp("olga") }.start()
        waitText("Хранилище ключей недоступно")
        Security.addProvider(provider)
        rule.onNodeWithText("Повторить").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Хранилище ключей недоступно").fetchSemanticsNodes().isEmpty() }

        // the device key is lost: the store finds it out at its next secret; the dialog waits for the logout
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("zvonilka.secrets")
        val store = AppContainer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(app.container) as RoomLocalStore
        runBlocking { store.getValue("secret.session") }

        // a login elsewhere revokes this session
        runBlocking { world.device("olga2").auth.login("olga", TestWorld.PASSWORD) }
        waitText("Вход на другом устройстве")
        waitText("Ключи утеряны")
    }

    companion object {
        private lateinit var world: TestWorld

        @JvmStatic @BeforeClass
        fun startServer() {
            world = TestWorld()
            System.setProperty(AppContainer.SERVER_PROPERTY, world.server.baseUrl)
        }

        @JvmStatic @AfterClass
        fun stopServer() = world.close()
    }
}
