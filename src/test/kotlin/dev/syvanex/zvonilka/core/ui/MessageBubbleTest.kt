/*
 * Renders two MessageBubble composables inside ZvonilkaTheme and checks, by text and content
 * description, what each one shows. The outgoing bubble carries text, time, an edited marker, a
 * Read status and a reply quote. The incoming one is marked deleted and given a Sent status. Its
 * placeholder and time must appear, but neither its original text nor any status icon.
 */
package dev.syvanex.zvonilka.core.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.syvanex.zvonilka.core.ui.components.BubbleStatus
import dev.syvanex.zvonilka.core.ui.components.MessageBubble
import dev.syvanex.zvonilka.core.ui.components.ReplyQuote
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessageBubbleTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun bubbleShowsTextMetaQuoteAndDeletedPlaceholder() {
        rule.setContent {
            ZvonilkaTheme {
                Column {
                    MessageBubble(
                        "Привет, как дела?", "14:30", outgoing = true, status = BubbleStatus.Read,
                        edited = true, reply = ReplyQuote("Анна", "Завтра в десять"),
                    )
                    // Incoming bubbles never show a status, and a deleted one hides its text.
                    MessageBubble("секрет", "14:31", outgoing = false, status = BubbleStatus.Sent, deleted = true)
                }
            }
        }
        rule.onNodeWithText("Привет, как дела?").assertExists()
        rule.onNodeWithText("14:30").assertExists()
        // edited = true adds the marker "изм." to the bubble.
        rule.onNodeWithText("изм.").assertExists()
        // Status is drawn as an icon, so it is found by its content description rather than by
        // text.
        rule.onNodeWithContentDescription("Прочитано").assertExists()
        rule.onNodeWithText("Анна").assertExists()
        rule.onNodeWithText("Завтра в десять").assertExists()
        rule.onNodeWithText("Сообщение удалено").assertExists()
        rule.onNodeWithText("14:31").assertExists()
        rule.onNodeWithText("секрет").assertDoesNotExist()
        // The Sent status passed to the incoming bubble must not be rendered at all.
        rule.onNodeWithContentDescription("Отправлено").assertDoesNotExist()
    }
}
