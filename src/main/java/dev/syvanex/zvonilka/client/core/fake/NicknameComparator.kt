/*
 * Compares lowercased nicknames; lowercase() uses the invariant locale, and equal results return
 * zero, so stable sorts preserve order.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact
import kotlin.comparisons.compareValues

/**
 * Sorts contacts case-insensitively by nickname ascending.
 */
class NicknameComparator : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int =
        compareValues(a.nickname.lowercase(), b.nickname.lowercase())
}
