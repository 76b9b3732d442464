/*
 * Sorts contacts by lowercased nickname, so "alice" precedes "Bob"; names equal ignoring case
 * compare as 0.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact

internal class FakeZvonClientChatsSearchNicknameOrder : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int = compareValues(
        a.nickname.lowercase(),
        b.nickname.lowercase(),
    )
}
