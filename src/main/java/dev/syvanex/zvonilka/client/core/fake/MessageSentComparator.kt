/*
 * Orders messages oldest first by comparing sentAtMs in ascending order through compareValues.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Message

internal class MessageSentComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.sentAtMs, b.sentAtMs)
}
