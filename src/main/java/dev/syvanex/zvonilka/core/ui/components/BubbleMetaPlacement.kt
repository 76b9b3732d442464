/*
 * Result of BubbleMetaLayout.place: whether the metadata sits inline, plus the total bubble size.
 */
package dev.syvanex.zvonilka.core.ui.components

data class BubbleMetaPlacement(
    val inline: Boolean,
    val width: Int,
    val height: Int,
)
