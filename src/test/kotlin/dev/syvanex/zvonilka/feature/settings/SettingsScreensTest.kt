package dev.syvanex.zvonilka.feature.settings

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.vm.AdminTab
import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubRelease
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings and admin screens on the real client against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val server = StubServer(release = StubRelease(2, "1.1", apk, "Исправления")).start()
    private lateinit var client: dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl

    @Before fun setUp() {
        StubKeyStore.install()
        client = registeredClient(server, "admin")
    }

    @After fun stop() = server.close()

    private fun deps() = SettingsDeps(client, AppVersion("1.0", 1), onLoggedOut = {})

    private fun show(content: @Composable () -> Unit) = rule.setContent { ZvonilkaTheme { content() } }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { what() }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun passwordIsChangedAndWrongOldRefused() {
        show { ChangePasswordScreen(deps(), {}) }
        type("Текущий пароль", "not-my-password")
        type("Новый пароль", "new-password-42")
        type("Повторите пароль", "new-password-42")
        click("Сохранить")
        waitText("Неверный пароль")
        type("Текущий пароль", TEST_PASSWORD)
        click("Сохранить")
        waitText("Пароль изменён")
    }

    @Test fun myCodeShowsTheSafetyNumber() {
        show { MyCodeScreen(deps(), {}) }
        val code = runBlocking { client.directory.myKeyCode() }.getValueOrNull()!!
        waitText(code)
    }

    @Test fun updateIsFoundDownloadedAndHandedToTheInstaller() {
        show { AboutScreen(deps(), {}, updateOnly = false) }
        click("Проверить обновления")
        waitText("Доступна версия 1.1")
        click("Скачать")
        waitText("Установить")
        click("Установить")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "updates/zvonilka-2.apk")
        assertArrayEquals(apk, file.readBytes())
    }

    @Test fun adminBlocksUnblocksRevokesAnInviteAndMakesAResetLink() {
        val invite = { runBlocking { client.directory.createInvite() }.getValueOrNull()!!.url.substringAfterLast('/') }
        registeredClient(server, "bob", invite())
        invite()
        fun bob() = runBlocking { client.admin.users() }.getValueOrNull()!!.first { it.login == "bob" }
        val bobId = bob().userId
        var page by mutableIntStateOf(0)
        show {
            when (page) {
                0 -> AdminUserScreen(deps(), bobId, {}, { page = 1 })
                1 -> ResetLinkScreen(deps(), bobId, {})
                else -> AdminScreen(deps(), AdminTab.INVITES, {}, {}, {})
            }
        }
        waitText("Заблокировать")
        click("Заблокировать")
        waitFor { bob().status == AccountStatus.BLOCKED }
        waitText("Разблокировать")
        click("Разблокировать")
        waitFor { bob().status == AccountStatus.ACTIVE }
        click("Ссылка для сброса пароля")
        waitText("/r/")
        rule.runOnIdle { page = 2 }
        val before = runBlocking { client.admin.invites() }.getValueOrNull()!!.size
        waitText("Отозвать")
        rule.onAllNodesWithText("Отозвать")[0].performClick()
        waitFor { runBlocking { client.admin.invites() }.getValueOrNull()!!.size == before - 1 }
    }
}
