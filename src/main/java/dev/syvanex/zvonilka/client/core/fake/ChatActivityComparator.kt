/*
 * Orders chat summaries newest first by passing b before a to compareValues on lastActivityMs.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary

internal class ChatActivityComparator : Comparator<ChatSummary> {
    override fun compare(a: ChatSummary, b: ChatSummary): Int =
        compareValues(b.lastActivityMs, a.lastActivityMs)
}
