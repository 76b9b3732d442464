/*
 * Renders the settings, profile, backup, password, key-code, about and admin screens one at a time
 * under Robolectric, drives each by its visible Russian labels, and then checks the effect on the
 * real client or on the files it writes. JUnit makes a new instance for each test, so each test
 * gets a new TestWorld whose first user, "admin", is the client under test, and stop closes that
 * world afterwards. Pickers never open: the fake result registry answers each launch at once with
 * RESULT_OK and the Uri in picked, so a test sets picked before it clicks a picker button.
 */
package dev.syvanex.zvonilka.feature.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.vm.AdminTab
import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.stubs.server.StubRelease
import dev.syvanex.zvonilka.testing.TestWorld
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * A 300,000-byte repeating pattern, so the downloaded update can be compared with it byte for
     * byte.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Version code 2, named 1.1, is newer than the AppVersion("1.0", 1) that deps passes, so the
     * About screen finds an update.
     */
    private val world = TestWorld(release = StubRelease(2, "1.1", apk, "Исправления"))
    /**
     * This is the first user in the world, so TestWorld registers it with the server's admin
     * invite and it is an admin.
     */
    private val client = world.user("admin")
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = world.close()

    private fun deps(onLoggedOut: () -> Unit = {}) = SettingsDeps(client, AppVersion("1.0", 1), onLoggedOut = onLoggedOut)

    /** What a launched picker answers. */
    private var picked: Uri? = null
    /**
     * onLaunch ignores the contract and its input and dispatches the result at once, so every
     * picker returns the current picked Uri as the intent's data.
     */
    private val results = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(code, Activity.RESULT_OK, Intent().setData(picked))
            }
        }
    }

    /**
     * The compose rule allows setContent only once per test, so tests that need a second screen
     * switch it through state such as key(round) or page inside this one call.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) { ZvonilkaTheme { content() } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    /**
     * Idles the UI before each check and gives up after 30 seconds, failing the test.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); what() }
    /**
     * Matches any node whose text contains the given text, not only whole labels.
     */
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Blocks until the first value of the client's own profile flow arrives.
     */
    private fun me() = runBlocking { client.directory.me.first() }

    @Test fun switchesChangePushSettingsAndLogoutReturnsToStart() {
        var out = false
        show { SettingsScreen(deps { out = true }, {}, {}, {}) }
        click("Показывать текст сообщений")
        // A click toggles the client's setting, so the test waits for the flag to flip rather than
        // for the screen to change.
        waitFor { !client.push.showMessageText.value }
        click("Резервная доставка")
        waitFor { client.push.fallbackEnabled.value }
        // The logout button must first be scrolled into view before the click reaches it.
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        waitFor { out }
        assertTrue(client.session.value is SessionState.LoggedOut)
    }

    @Test fun nicknameAndAvatarAreChanged() {
        val photo = File(app.cacheDir, "photo.jpg")
        // An 800×600 JPEG in the cache serves as the photo the picker will hand back.
        photo.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        picked = Uri.fromFile(photo)
        show { ProfileScreen(deps(), {}) }
        // Waits for the loaded nickname (TestWorld capitalises the login) so that the field holds
        // the profile before it is replaced.
        waitText("Admin")
        type("Ник", "Новый ник")
        click("Сохранить")
        waitText("Сохранено")
        assertEquals("Новый ник", me().nickname)
        click("Выбрать фото")
        // The avatar is set only after the picker's answer has gone through the client.
        waitFor { me().avatarFile != null }
    }

    @Test fun backupIsWrittenWithAndWithoutMedia() {
        // 200,000 random bytes in the admin's media folder (TestWorld gives each device
        // zv-<name>); random data cannot be compressed, so it must show in the copy's size.
        File(app.filesDir, "zv-admin/media/photo.bin").apply { parentFile!!.mkdirs() }.writeBytes(Random.nextBytes(200_000))
        val copy = File(app.cacheDir, "copy.zvb")
        var round by mutableIntStateOf(0)
        picked = Uri.fromFile(copy)
        // The screen's finish callback clears the view models and bumps round, so key(round)
        // builds a new screen with a fresh view model for the second pass.
        show { key(round) { BackupScreen(deps(), { rule.activity.viewModelStore.clear(); round++ }) } }
        // The first pass leaves media off and the second turns it on; both write to the same file,
        // which the picker returns.
        val sizes = listOf(false, true).map { media ->
            if (media) click("Включить медиафайлы")
            type("Пароль копии", "backup-pass-1")
            type("Повторите пароль", "backup-pass-1")
            click("Создать копию")
            waitText("Копия сохранена")
            // The size is read before ОК closes the result.
            copy.length().also { click("ОК") }
        }
        // The copy with media must exceed the one without by more than 190,000 bytes, nearly all
        // of the 200,000 random bytes; both sizes appear in the failure message.
        assertTrue(sizes.toString(), sizes[1] > sizes[0] + 190_000)
    }

    @Test fun passwordIsChangedAndWrongOldRefused() {
        show { ChangePasswordScreen(deps(), {}) }
        type("Текущий пароль", "not-my-password")
        type("Новый пароль", "new-password-42")
        type("Повторите пароль", "new-password-42")
        click("Сохранить")
        // A wrong current password must show the error, and the new-password fields keep their
        // text for the retry.
        waitText("Неверный пароль")
        type("Текущий пароль", TestWorld.PASSWORD)
        click("Сохранить")
        waitText("Пароль изменён")
    }

    @Test fun myCodeShowsTheSafetyNumber() {
        show { MyCodeScreen(deps(), {}) }
        // The expected code comes from the client itself, so the test only checks that the screen
        // shows that exact text.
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
        // Robolectric records the activity the app started; this should be the installer intent
        // for the downloaded file.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The update is saved in the cache as updates/zvonilka-<versionCode>.apk and must match
        // the served bytes exactly.
        assertArrayEquals(apk, File(app.cacheDir, "updates/zvonilka-2.apk").readBytes())
    }

    @Test fun adminBlocksUnblocksRevokesAnInviteAndMakesAResetLink() {
        world.user("bob")
        // An extra open invite, so the invites tab has something to revoke.
        runBlocking { client.directory.createInvite() }
        // Reads bob fresh from the admin user list on each call, so waitFor sees status changes.
        fun bob() = runBlocking { client.admin.users() }.getValueOrNull()!!.first { it.login == "bob" }
        val bobId = bob().userId
        // Page 0 is bob's admin page, and its reset callback moves to page 1, the reset link; any
        // other value shows the invites tab.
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
        // The shown reset link contains the path "/r/".
        waitText("/r/")
        // Changes the page on the UI thread once it is idle, outside any composition.
        rule.runOnIdle { page = 2 }
        val before = runBlocking { client.admin.invites() }.getValueOrNull()!!.size
        waitText("Отозвать")
        // Several invites may be listed, so the first revoke button is used.
        rule.onAllNodesWithText("Отозвать")[0].performClick()
        waitFor { runBlocking { client.admin.invites() }.getValueOrNull()!!.size == before - 1 }
    }
}
