/*
 * Checks the shared protocol rules: Validator limits at exactly the limit and one past it, the
 * normalising of logins and names, which form field a password error names, and that client and
 * server frames carrying an Envelope come back equal after a round trip through protocolJson.
 */
package dev.syvanex.zvonilka.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    @Test
    fun validatorLimitsHoldAtTheirEdges() {
        // A null result means valid and a non-null result is a violation; each limit is tested at
        // its value and one step beyond it.
        assertNull(Validator.login("a".repeat(Limits.LOGIN_MIN)))
        assertNotNull(Validator.login("a".repeat(Limits.LOGIN_MIN - 1)))
        assertNull(Validator.login("a".repeat(Limits.LOGIN_MAX)))
        assertNotNull(Validator.login("a".repeat(Limits.LOGIN_MAX + 1)))
        // Cyrillic letters are refused in a login even though the length is within limits.
        assertNotNull(Validator.login("кириллица"))
        // The raw input with spaces and capitals still passes, and normalizeLogin trims it and
        // lowercases it.
        assertNull(Validator.login("  Lena.K "))
        assertEquals("lena.k", Validator.normalizeLogin("  Lena.K "))

        assertNull(Validator.password("x".repeat(Limits.PASSWORD_MIN)))
        // The field argument decides which form field the violation points at.
        assertEquals(FormField.NEW_PASSWORD, Validator.password("short", FormField.NEW_PASSWORD)?.field)
        // The two passwords differ only in their last character.
        assertEquals(FormField.PASSWORD_REPEAT, Validator.passwordRepeat("abcdefgh", "abcdefgi")?.field)

        assertNull(Validator.nickname("н".repeat(Limits.NICKNAME_MAX)))
        assertNotNull(Validator.nickname("н".repeat(Limits.NICKNAME_MAX + 1)))
        assertNotNull(Validator.nickname("   "))
        // Trims the ends and collapses the inner runs of spaces into one.
        assertEquals("Лена Ка", Validator.normalizeName("  Лена   Ка "))

        assertNull(Validator.groupName("г".repeat(Limits.GROUP_NAME_MAX)))
        assertNotNull(Validator.groupName("г".repeat(Limits.GROUP_NAME_MAX + 1)))

        assertNull(Validator.messageText("т".repeat(Limits.MESSAGE_MAX_CHARS)))
        assertNotNull(Validator.messageText("т".repeat(Limits.MESSAGE_MAX_CHARS + 1)))
        // A message of only whitespace is refused.
        assertNotNull(Validator.messageText(" \n "))
    }

    @Test
    fun framesWithAnEnvelopeRoundTripThroughProtocolJson() {
        val envelope = Envelope(
            envelopeId = "e1",
            conversation = ConversationRef.Dm("u2"),
            senderUserId = "u1",
            senderDeviceId = "d1",
            payload = byteArrayOf(1, 2, 3).toBytes(),
            keys = listOf(DeviceKey("d2", byteArrayOf(9).toBytes())),
            signature = byteArrayOf(4, 5).toBytes(),
            delivery = Delivery.MESSAGE,
        )
        val client: ClientFrame = ClientFrame.Send(envelope)
        val clientText = protocolJson.encodeToString(ClientFrame.serializer(), client)
        assertEquals(client, protocolJson.decodeFromString(ClientFrame.serializer(), clientText))
        // Only the server-side copy carries serverTs, so the optional field is round-tripped too.
        val server: ServerFrame = ServerFrame.Deliver(envelope.copy(serverTs = 42))
        val serverText = protocolJson.encodeToString(ServerFrame.serializer(), server)
        assertEquals(server, protocolJson.decodeFromString(ServerFrame.serializer(), serverText))
        // Bytes travel as base64 text, and frames carry their wire tag.
        assertEquals(true, serverText.contains("\"type\":\"envelope\"") && serverText.contains("\"AQID\""))
    }
}
