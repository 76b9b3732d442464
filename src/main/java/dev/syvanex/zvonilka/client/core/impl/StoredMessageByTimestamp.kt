/*
 * Orders stored messages oldest first by serverTs, using localTs when serverTs is null; for
 * example, localTs 5 with no serverTs sorts before serverTs 7.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.StoredMessage

class StoredMessageByTimestamp : Comparator<StoredMessage> {
    override fun compare(a: StoredMessage, b: StoredMessage): Int =
        compareValues(a.serverTs ?: a.localTs, b.serverTs ?: b.localTs)
}
