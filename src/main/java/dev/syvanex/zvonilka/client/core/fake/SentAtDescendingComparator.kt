/*
 * Swapping the arguments reverses order: sentAtMs 100 against 200 gives a positive result, placing
 * the newer message first.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Message
import kotlin.comparisons.compareValues

/** Sorts messages newest-first (descending [Message.sentAtMs]). */
class SentAtDescendingComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(b.sentAtMs, a.sentAtMs)
}
