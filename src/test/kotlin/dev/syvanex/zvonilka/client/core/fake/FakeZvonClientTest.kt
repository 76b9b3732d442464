/*
 * Drives FakeZvonClient in the DEMO scenario, with a clock that returns one constant, and checks
 * the seeded data only through the public client API. The first test reads the logged-in session,
 * the own profile, chats, contacts and a global search. The second sends a text, finds it as the
 * newest message and as an in-chat search hit, and checks that a chat the user no longer belongs
 * to refuses a send.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.valueOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FakeZvonClientTest {
    /**
     * The clock lambda returns a single constant, so any time the fake reads from it is the same
     * on every run.
     */
    private val client = FakeZvonClient(FakeScenario.DEMO, clock = { 1_700_000_000_000L })

    @Test
    fun demoStartsLoggedInWithChatsContactsAndSearch() = runTest {
        assertEquals("u-me", (client.session.value as SessionState.LoggedIn).me.userId)
        assertEquals("Саша", client.directory.me.first().nickname)
        val chats = client.chats.chats.first()
        assertTrue(chats.any { it.chatId == FakeData.CHAT_LENA && it.lastMessage != null })
        assertTrue(client.directory.contacts.first().any { it.nickname == "Лена" })
        // The query has surrounding spaces and lower case while the contact is "Лена", so it still
        // matches; exactly that one contact is expected.
        val found = client.chats.search(" лена ").first()
        assertEquals(listOf("Лена"), found.contacts.map { it.nickname })
        assertTrue(found.chats.any { it.chatId == FakeData.CHAT_LENA })
    }

    @Test
    fun sentMessageAppearsInChatAndRemovedGroupRefusesIt() = runTest {
        val sent = client.chats.sendText(FakeData.CHAT_LENA, "Увидимся вечером", replyTo = "m-l1")
        val id = sent.valueOrNull
        assertNotNull(id)
        val last = client.chats.chat(FakeData.CHAT_LENA).first()!!.lastMessage!!
        assertEquals("Увидимся вечером", last.text)
        assertTrue(last.outgoing)
        val hit = client.chats.searchInChat(FakeData.CHAT_LENA, "вечером").single()
        assertEquals(id, hit.messageId)
        // indexFromNewest 0 means the hit is the latest message of the chat, the one just sent.
        assertEquals(0, hit.indexFromNewest)

        val refused = client.chats.sendText(FakeData.CHAT_OLD_GROUP, "Есть кто?", replyTo = null)
        // A refused send comes back as an Outcome.Err carrying NotAMember, not as an exception.
        assertEquals(Outcome.Err(ZvonError.NotAMember), refused)
    }
}
