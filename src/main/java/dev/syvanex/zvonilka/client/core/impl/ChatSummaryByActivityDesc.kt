/*
 * Orders chat summaries newest first by comparing b's lastActivityMs against a's, reversing the
 * natural ascending order.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatSummary

class ChatSummaryByActivityDesc : Comparator<ChatSummary> {
    override fun compare(a: ChatSummary, b: ChatSummary): Int = compareValues(b.lastActivityMs, a.lastActivityMs)
}
