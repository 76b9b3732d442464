package dev.syvanex.zvonilka.core.ui.components

/** The quoted message a bubble replies to: its author and a one-line excerpt. */
data class ReplyQuote(val author: String, val text: String)
