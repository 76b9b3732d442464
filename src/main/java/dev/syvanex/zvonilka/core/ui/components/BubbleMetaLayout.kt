package dev.syvanex.zvonilka.core.ui.components

import kotlin.math.max

/** Places the time/status metadata inline after the text's last line when it fits within the
 * maximum width, and wraps it underneath the text otherwise. */
object BubbleMetaLayout {
    /**
     * [textWidth]/[textHeight] are the measured text size and [lastLineWidth] is where its last
     * line ends; [gap] separates the text from the metadata when it is placed inline.
     */
    fun place(
        textWidth: Int,
        textHeight: Int,
        lastLineWidth: Int,
        metaWidth: Int,
        metaHeight: Int,
        maxWidth: Int,
        gap: Int,
    ): BubbleMetaPlacement {
        // Example: last line 80, gap 4, meta 40 gives 124; with maxWidth 120 the metadata wraps
        // below.
        val inlineWidth = lastLineWidth + gap + metaWidth
        return if (inlineWidth <= maxWidth) {
            // Inline keeps the text height, and the width grows only if the metadata extends past
            // the widest line.
            BubbleMetaPlacement(true, max(textWidth, inlineWidth), textHeight)
        } else {
            // Wrapped metadata adds its height under the text.
            BubbleMetaPlacement(false, max(textWidth, metaWidth), textHeight + metaHeight)
        }
    }
}
