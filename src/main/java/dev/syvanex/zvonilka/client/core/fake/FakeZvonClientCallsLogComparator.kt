/*
 * Orders call log entries newest first by comparing b's start time against a's.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.CallLogEntry

internal class FakeZvonClientCallsLogComparator : Comparator<CallLogEntry> {
    override fun compare(a: CallLogEntry, b: CallLogEntry): Int = b.startedAtMs.compareTo(a.startedAtMs)
}
