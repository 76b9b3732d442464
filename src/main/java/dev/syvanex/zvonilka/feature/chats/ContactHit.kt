/*
 * Pairs a contact with the index ranges of it to highlight.
 */
package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Contact

data class ContactHit(val contact: Contact, val highlights: List<IntRange>)
