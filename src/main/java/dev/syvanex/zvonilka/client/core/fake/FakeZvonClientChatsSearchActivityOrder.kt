/*
 * Orders chat summaries by lastActivityMs, largest first; the swapped arguments mean 200 sorts
 * before 100.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary

internal class FakeZvonClientChatsSearchActivityOrder : Comparator<ChatSummary> {
    override fun compare(a: ChatSummary, b: ChatSummary): Int = compareValues(b.lastActivityMs, a.lastActivityMs)
}
