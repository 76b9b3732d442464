/*
 * Drives the chat screens end to end under Robolectric with real clients from a TestWorld, shown
 * as alice through the chats navigation graph. Each test sets up its scene through the clients,
 * mounts one route with show, then taps through it with the Compose rule. What the screen does is
 * checked on the screen and on the far side through bob's (or kira's) client flows. Every check
 * therefore waits: waitFor watches semantics nodes, and eventually also idles the main looper.
 * JUnit builds a fresh instance per test, so each test gets its own world, which tearDown closes.
 */
package dev.syvanex.zvonilka.feature.chats

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.crypto.SafetyNumber
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.testing.TestWorld
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The chats screens on the real client against the stub server, with a second (and third) user. */
@RunWith(RobolectricTestRunner::class)
class ChatsScreensTest {
    /**
     * Hosts the composed screens in a plain ComponentActivity; every input and node lookup goes
     * through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * One world per test instance, shared by all users the test creates and closed in tearDown.
     */
    private val world = TestWorld()
    /**
     * alice is the user whose screens are shown; bob is the counterpart the tests message, add to
     * groups and check from the far side.
     */
    private val alice = user("alice", "Алиса")
    private val bob = user("bob", "Борис")

    /** A user with the app in the foreground, as the process lifecycle sets it while a screen shows. */
    private fun user(login: String, nickname: String) = world.user(login, nickname).also { it.setForeground(true) }

    /**
     * JUnit runs this after every test, including a failed one, so the world never outlives its
     * test.
     */
    @After fun tearDown() = world.close()

    /**
     * Blocks the test thread until the client's directory emits its own user, then takes that
     * user's id.
     */
    private fun id(c: ZvonClientImpl) = runBlocking { c.directory.me.first().userId }

    private fun show(start: Any) {
        // Every screen gets alice; the lambdas do nothing, except the last, which throws so that
        // any screen reaching it fails the test.
        val deps = ChatsDeps(alice, "1.0", { _, _ -> }, {}, { _, _ -> }, { _, _ -> error("no picker") })
        rule.setContent {
            ZvonilkaTheme {
                val nav = rememberNavController()
                // start is one of the Routes values, so each test opens straight onto the screen
                // it covers inside the full chats graph.
                NavHost(nav, start) { chatsGraph(nav, deps) }
            }
        }
    }

    /**
     * Waits up to 10 s until at least count nodes show the text. substring lets a match sit inside
     * a longer text, and count = 2 tells a second copy apart, such as a quoted message under its
     * original.
     */
    private fun waitFor(text: String, substring: Boolean = false, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size >= count }

    /** Polls [block] until it gives a value; the main looper, where the view models' coroutines resume, is idled between polls. */
    private fun <T : Any> eventually(block: suspend () -> T?): T {
        var v: T? = null
        // Each poll first runs whatever is queued on the main looper, then calls block once; null
        // keeps waiting, and after 10 s waitUntil throws.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); v = runBlocking { block() }; v != null }
        // Returns the value from the successful poll so the caller can assert on it, as the group
        // test does with the last member.
        return v!!
    }

    /**
     * Creates a group owned by alice with the members' ids and returns its id; a failed create
     * makes the !! throw.
     */
    private fun group(name: String, vararg members: ZvonClientImpl): String =
        runBlocking { alice.groups.create(name, members.map { id(it) }).getValueOrNull()!! }

    @Test fun messagesAreForwardedToAnotherChat() {
        val gid = group("Семья", bob)
        // The sent message's id is what the Forward route takes as its selection.
        val id = runBlocking { alice.chats.sendText(ChatId.dm(id(bob)), "пересылаемое").getValueOrNull()!! }
        show(Routes.Forward(listOf(id)))
        waitFor("Семья")
        rule.onNodeWithText("Семья").performClick()
        rule.onNodeWithText("Отправить").performClick()
        // Passes only when bob's view of the group ends with the forwarded text.
        eventually { bob.chats.chat(ChatId.group(gid)).first()?.lastMessage?.takeIf { it.text == "пересылаемое" } }
    }

    @Test fun chatListShowsANewChatAndFindsItBySearch() {
        // A message from bob is what puts the DM into alice's chat list.
        runBlocking { bob.chats.sendText(ChatId.dm(id(alice)), "Привет от Бориса") }
        show(Routes.Chats)
        waitFor("Привет от Бориса")
        rule.onNodeWithContentDescription("Поиск").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("бор")
        waitFor("Контакты")
        // count = 2 requires bob's name twice: once as the chat and once among the contacts
        // results.
        waitFor("Борис", count = 2)
    }

    @Test fun contactsOpenADmWhereMessagesAreSentRepliedEditedAndDeleted() {
        show(Routes.Contacts)
        waitFor("Борис")
        rule.onNodeWithText("Алиса").assertDoesNotExist() // not oneself
        rule.onNodeWithText("Борис").performClick()
        waitFor("Сообщение")
        // One handle to the single text field, reused for the first message, the reply and the
        // edit.
        val input = rule.onNode(hasSetTextAction())
        input.performTextInput("первое")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("первое")
        // alice's own id addresses the same DM from bob's side.
        val dm = ChatId.dm(id(alice))
        runBlocking { bob.chats.typing(dm) }
        waitFor("печатает…")
        // Waits until bob's client holds the message, so markRead below has something to mark.
        eventually { bob.chats.chat(dm).first()?.lastMessage }
        runBlocking { bob.chats.markRead(dm) }
        // Read state set on bob's side must reach alice's screen as the read mark, found by its
        // content description.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Прочитано")).fetchSemanticsNodes().isNotEmpty() }

        // A long press opens the message's action menu; replying attaches a quote to the next
        // send.
        rule.onNodeWithText("первое").performTouchInput { longClick() }
        rule.onNodeWithText("Ответить").performClick()
        input.performTextInput("второе")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("первое", count = 2) // the message and its quote

        rule.onNodeWithText("второе").performTouchInput { longClick() }
        rule.onNodeWithText("Изменить").performClick()
        // Replacement rather than input, so the field ends up with exactly the new text whatever
        // the edit mode had put in it.
        input.performTextReplacement("второе, исправлено")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("изм.")

        rule.onNodeWithText("второе, исправлено").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить").performClick()
        // The second choice removes the message for both sides; the bubble is then shown as
        // deleted rather than gone.
        rule.onNodeWithText("Удалить у всех").performClick()
        waitFor("Сообщение удалено")
    }

    @Test fun contactProfileShowsTheSafetyNumberAndMutes() {
        val number = runBlocking { alice.directory.safetyNumber(id(bob)).getValueOrNull()!! }
        show(Routes.ContactProfile(id(bob)))
        // The screen must show the first four groups that SafetyNumber.groups yields, joined by
        // two spaces, as one text.
        waitFor(SafetyNumber.groups(number).take(4).joinToString("  "))
        rule.onNodeWithText("Без звука на час").performClick()
        // Muting for an hour must switch the profile to its muted state.
        waitFor("Звук выключен")
    }

    @Test fun aGroupIsCreatedWithAMember() {
        show(Routes.NewGroup)
        waitFor("Борис")
        rule.onNodeWithText("Борис").performClick()
        rule.onNodeWithText("Далее").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Походы")
        rule.onNodeWithText("Создать").performClick()
        // substring because the creation notice holds more than this text.
        waitFor("создал(а) группу «Походы»", substring = true)
        // bob, added as a member, must get a chat with the new title.
        eventually { bob.chats.chats.first().firstOrNull { it.title == "Походы" } }
    }

    @Test fun anInviteLinkIsCreated() {
        show(Routes.Invite)
        // Only checks that a link containing the invite path is shown.
        waitFor("/i/", substring = true)
    }

    @Test fun theOpenChatIsClearedThenDeleted() {
        val dm = ChatId.dm(id(alice))
        runBlocking { listOf("раз", "два", "три").forEach { bob.chats.sendText(dm, it) } }
        show(Routes.Chats)
        waitFor("три")
        rule.onNodeWithText("Борис").performClick()
        waitFor("раз")
        // Each action is opened from the overflow menu and then confirmed by a dialog button with
        // the same label, so one text is clicked twice.
        val fromMenu = { action: String ->
            rule.onNodeWithContentDescription("Ещё").performClick()
            rule.onNodeWithText(action).performClick()
            rule.onNodeWithText(action).performClick() // the dialog's button
        }
        fromMenu("Очистить чат")
        // eventually needs a non-null value: an empty list is kept and a non-empty one turns into
        // null, so this waits until no node shows the cleared text.
        eventually { rule.onAllNodes(hasText("раз")).fetchSemanticsNodes().takeIf { it.isEmpty() } }
        runBlocking { bob.chats.sendText(dm, "четыре") }
        // A message after clearing must still show, proving the chat stays open and usable.
        eventually { rule.onAllNodes(hasText("четыре")).fetchSemanticsNodes().firstOrNull() }
        fromMenu("Удалить чат")
        // Deleting the chat must lead back to the chats list.
        eventually { rule.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().firstOrNull() }
    }

    @Config(qualifiers = "h1000dp") // every member row on screen
    @Test fun groupInfoRenamesPromotesRemovesAndLeavesWithASuccessor() {
        // A third member, so there is someone to promote and then remove while bob remains as the
        // successor.
        val kira = user("kira", "Кира")
        val gid = group("Клуб", bob, kira)
        show(Routes.GroupInfo(gid))
        waitFor("Кира")
        // The name field must be the only text field on the screen, or onNode fails.
        rule.onNode(hasSetTextAction()).performTextReplacement("Клуб книг")
        rule.onNodeWithText("Сохранить").performClick()
        eventually { bob.groups.info(gid).first()?.takeIf { it.name == "Клуб книг" } }

        rule.onNodeWithText("Кира").performClick()
        rule.onNodeWithText("Сделать администратором").performClick()
        // At least two rows must carry the admin label once kira is promoted.
        waitFor("администратор", count = 2)
        rule.onNodeWithText("Кира").performClick()
        rule.onNodeWithText("Удалить из группы").performClick()
        // After removal, no node may show kira's name.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Кира")).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Покинуть группу").performClick()
        // Leaving as admin names the next admin in the confirmation; bob is the only other member
        // left.
        waitFor("Администратором станет Борис", substring = true)
        rule.onNodeWithText("Выйти").performClick()
        val left = eventually { bob.groups.info(gid).first()?.takeIf { g -> g.members.size == 1 } }
        // bob's client must see a single member left, and that member must hold the admin role.
        assertEquals(GroupRole.ADMIN, left.members.single().role)
    }
}
