package dev.syvanex.zvonilka.feature.chats

/** One section of the contact list with its letter header. */
data class ContactSection(val letter: String, val contacts: List<ContactHit>)
