/*
 * Compares startedAtMs with the arguments swapped, so later start times sort first.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.StoredCall

import java.util.Comparator

import kotlin.comparisons.compareValues

// Newest first.
internal class StartedAtDescending : Comparator<StoredCall> {
    /**
     * Equal start times compare as 0, so the stable sortedWith keeps their input order.
     */
    override fun compare(a: StoredCall, b: StoredCall): Int = compareValues(b.startedAtMs, a.startedAtMs)
}
