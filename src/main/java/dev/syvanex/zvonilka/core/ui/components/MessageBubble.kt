package dev.syvanex.zvonilka.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.syvanex.zvonilka.core.ui.R
import dev.syvanex.zvonilka.core.ui.theme.ZRadius
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import kotlin.math.ceil

/**
 * Message bubble — text with an inline time/meta slot at the bubble's
 * bottom-end, an asymmetric tail corner and an optional media body:
 *  - [edited] adds an italic "edited" marker before the time;
 *  - [tail] draws the pointed corner (`false` = uniform bubble radius);
 *  - [author] shows the sender name above the text, in [authorColor]
 *    (theme primary when unspecified);
 *  - [forwardedFrom] draws a medium-weight "Forwarded from X" header above the
 *    reply quote;
 *  - [reply] draws a reply quote above the text;
 *  - [deleted] replaces the body with an italic placeholder in the quiet
 *    secondary colour;
 *  - [highlights] tints search matches with the warning colour;
 *  - [media] is drawn above the text, inset by the bubble's media inset.
 */
@Composable
fun MessageBubble(
    text: String,
    time: String,
    outgoing: Boolean,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    edited: Boolean = false,
    tail: Boolean = true,
    author: String? = null,
    authorColor: Color = Color.Unspecified,
    forwardedFrom: String? = null,
    reply: ReplyQuote? = null,
    deleted: Boolean = false,
    highlights: List<IntRange> = emptyList(),
    media: (@Composable () -> Unit)? = null,
) {
    val c = ZvonilkaTheme.colors
    val d = ZvonilkaTheme.dimens
    val t = ZvonilkaTheme.type
    val shape = bubbleShape(outgoing = outgoing, tail = tail)

    val fg = if (outgoing) c.bubbleOutText else c.bubbleInText
    val metaColor = if (outgoing) c.bubbleMeta else c.bubbleMetaIn

    Column(
        modifier = modifier
            .widthIn(max = d.bubbleMaxWidth)
            .then(
                // Light mode only: a soft shadow lifts incoming bubbles off the background.
                if (!outgoing && !c.isDark) Modifier.shadow(
                    elevation = 1.dp,
                    shape = shape,
                ) else Modifier,
            )
            .clip(shape)
            .background(if (outgoing) c.bubbleOut else c.bubbleIn),
    ) {
        if (media != null) {
            Box(modifier = Modifier.padding(d.bubbleMediaInset), contentAlignment = Alignment.TopStart) {
                media()
            }
        }
        // Media without a caption (and not deleted) skips the padded text row
        // and its meta entirely.
        if (media == null || text.isNotEmpty() || deleted) {
            Column(
                modifier = Modifier.padding(
                    start = d.bubblePaddingStart, top = d.bubblePaddingTop,
                    end = d.bubblePaddingEnd, bottom = d.bubblePaddingBottom,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Sender name: first line, above the text; falls back to the
                // theme primary colour.
                if (author != null) {
                    Text(
                        text = author,
                        style = t.bubbleAuthor,
                        color = if (authorColor == Color.Unspecified) c.primary else authorColor,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // "Forwarded from X" header — medium weight, primary colour.
                if (forwardedFrom != null) {
                    Text(
                        text = stringResource(R.string.zv_bubble_forwarded, forwardedFrom),
                        style = t.bubbleQuoteAuthor.copy(fontWeight = FontWeight.Medium),
                        color = c.primary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                if (reply != null) ReplyQuoteView(reply, accent = c.primary, textColor = c.onSurfaceVariant)
                val body = if (deleted) {
                    AnnotatedString(stringResource(R.string.zv_bubble_deleted))
                } else {
                    highlight(text, highlights, SpanStyle(background = c.warning.copy(alpha = 0.35f)))
                }
                val bodyStyle = if (deleted) t.bubbleText.copy(fontStyle = FontStyle.Italic) else t.bubbleText
                val bodyColor = if (deleted) c.onSurfaceVariant else fg
                TextWithMeta(
                    text = body,
                    style = bodyStyle,
                    color = bodyColor,
                    gap = d.bubbleMetaGap,
                ) {
                    MessageMeta(
                        time = time,
                        edited = edited && !deleted,
                        status = if (outgoing) status else null,
                        color = metaColor,
                    )
                }
            }
        }
    }
}

internal fun bubbleShape(outgoing: Boolean, tail: Boolean): RoundedCornerShape {
    val r = ZRadius.bubble
    val s = if (tail) ZRadius.bubbleTail else r
    // Corners run topStart, topEnd, bottomEnd, bottomStart. An outgoing bubble's tail is the
    // bottom-end corner and an incoming one's is the bottom-start corner; with tail off, all four
    // use r.
    return if (outgoing) RoundedCornerShape(r, r, s, r) else RoundedCornerShape(r, r, r, s)
}

/** The time (+ optional italic "edited" + status) meta row. */
@Composable
internal fun MessageMeta(
    time: String,
    edited: Boolean,
    status: BubbleStatus?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(bottom = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (edited) {
            Text(
                text = stringResource(R.string.zv_bubble_edited),
                style = ZvonilkaTheme.type.bubbleMeta.copy(fontStyle = FontStyle.Italic),
                color = color,
            )
        }
        // An empty time string adds no Text, so the meta row does not reserve space for it.
        if (time.isNotEmpty()) {
            Text(text = time, style = ZvonilkaTheme.type.bubbleMeta, color = color)
        }
        if (status != null) StatusIcon(status, color, 16.dp)
    }
}

/** Delivery status glyphs: clock / ✓ / ✓✓ (✓✓ tinted with `success` when read, error glyph when failed). */
@Composable
internal fun StatusIcon(status: BubbleStatus, color: Color, size: Dp = 16.dp, modifier: Modifier = Modifier) {
    val c = ZvonilkaTheme.colors
    val (icon, tint) = when (status) {
        BubbleStatus.Pending -> Icons.Rounded.Schedule to color
        BubbleStatus.Sent -> Icons.Rounded.Done to color
        BubbleStatus.Delivered -> Icons.Rounded.DoneAll to color
        // Read reuses the double-check glyph and tells it apart from Delivered only by the success
        // tint; Failed always uses the error colour, ignoring the passed colour.
        BubbleStatus.Read -> Icons.Rounded.DoneAll to c.success
        BubbleStatus.Failed -> Icons.Rounded.Error to c.error
    }
    Icon(
        imageVector = icon,
        contentDescription = stringResource(statusDescription(status)),
        tint = tint,
        modifier = modifier.size(size),
    )
}

fun statusDescription(s: BubbleStatus): Int = when (s) {
    BubbleStatus.Pending -> R.string.zv_status_pending
    BubbleStatus.Sent -> R.string.zv_status_sent
    BubbleStatus.Delivered -> R.string.zv_status_delivered
    BubbleStatus.Read -> R.string.zv_status_read
    BubbleStatus.Failed -> R.string.zv_status_failed
}

// ---------------------------------------------------------------------------
// Reply quote — accent bar with author and text above the bubble text
// ---------------------------------------------------------------------------

@Composable
fun ReplyQuoteView(reply: ReplyQuote, accent: Color, textColor: Color, modifier: Modifier = Modifier) {
    val t = ZvonilkaTheme.type
    Row(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(ZRadius.quote))
            .background(accent.copy(alpha = 0.10f)),
    ) {
        // The 3 dp accent bar fills the row height; this works because the row height is set to
        // its intrinsic minimum, otherwise fillMaxHeight would have no bounded height to fill.
        Box(modifier = Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(
            modifier = Modifier.padding(start = 7.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(reply.author, style = t.bubbleQuoteAuthor, color = accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(reply.text, style = t.bubbleQuote, color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ---------------------------------------------------------------------------
// Media meta pill — time and status on a pill
// ---------------------------------------------------------------------------

@Composable
internal fun MediaMetaPill(
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
) {
    val c = ZvonilkaTheme.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ZRadius.pill))
            .background(c.mediaPill)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The pill text and icon are always white over the mediaPill background, whatever the
        // theme.
        Text(time, style = ZvonilkaTheme.type.bubbleMeta, color = Color.White)
        if (status != null) StatusIcon(status, Color.White, 15.dp)
    }
}

// ---------------------------------------------------------------------------
// The floating-meta layout — text with the meta pinned to the bottom-end corner
// ---------------------------------------------------------------------------

@Composable
fun TextWithMeta(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    gap: Dp,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit,
) {
    // [holder] receives the text's layout via onTextLayout; the measure pass
    // reads it for the widest and last line widths. The placement maths is
    // delegated to [BubbleMetaLayout.place].
    val holder = remember { arrayOfNulls<TextLayoutResult>(1) }
    // The policy is re-created only when the gap changes; the holder array is stable, so later
    // text layouts are read through it without rebuilding the policy.
    val policy = remember(holder, gap) {
        MeasurePolicy { measurables, constraints ->
            val textPlaceable = measurables[0].measure(constraints.copy(minWidth = 0))
            // The meta is measured unconstrained so its natural width and height feed place(); it
            // is never squeezed or wrapped by the bubble width.
            val metaPlaceable = measurables[1].measure(Constraints())

            // Without a layout result, fall back to the full text width.
            val layout = holder[0]
            // Both widths start at the full placeable width. They stay there only when no layout
            // result has arrived yet or it has zero lines, for example on a first measure before
            // onTextLayout has run.
            var widestLine = textPlaceable.width
            var lastLineWidth = textPlaceable.width
            if (layout != null && layout.lineCount > 0) {
                // The widest line is reset to 0 and recomputed from the actual lines, because the
                // placeable width can exceed the widest glyph run.
                widestLine = 0
                for (line in 0 until layout.lineCount) {
                    // Line width is right minus left edge, rounded up so a fractional glyph run is
                    // never clipped. For a line from 0.0 to 120.3 px this gives 121.
                    val w = ceil(layout.getLineRight(line) - layout.getLineLeft(line)).toInt()
                    if (w > widestLine) widestLine = w
                    // Only the final line's width is kept as lastLineWidth; place() compares it
                    // with the meta width plus gap to decide whether the meta fits beside it or
                    // needs a line of its own.
                    if (line == layout.lineCount - 1) lastLineWidth = w
                }
            }

            // An unbounded parent gives no maxWidth, so half of Int.MAX_VALUE is used instead.
            // This keeps the value large without risking overflow when place() adds the text
            // width, gap and meta width.
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth
                           else Int.MAX_VALUE / 2
            val p = BubbleMetaLayout.place(
                textWidth = widestLine, textHeight = textPlaceable.height,
                lastLineWidth = lastLineWidth, metaWidth = metaPlaceable.width,
                metaHeight = metaPlaceable.height, maxWidth = maxWidth, gap = gap.roundToPx(),
            )
            // Width is clamped to the parent's range, so a place() result wider than maxWidth
            // still lays out; the meta then sits at the right edge of the clamped width, which may
            // overlap the last text line.
            val w = p.width.coerceIn(constraints.minWidth, maxWidth)
            layout(w, p.height) {
                textPlaceable.placeRelative(0, 0)
                // The meta is pinned to the bottom-end corner: its x is the final width minus its
                // own width and its y is the total height minus its height, so it rides the last
                // line when place() kept the height equal to the text height.
                metaPlaceable.placeRelative(w - metaPlaceable.width, p.height - metaPlaceable.height)
            }
        }
    }
    Layout(
        content = {
            Text(text, style = style, color = color, onTextLayout = { holder[0] = it })
            meta()
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}

/** Applies [style] to each of [ranges], clamped to the text's bounds; empty ranges are skipped. */
fun highlight(text: String, ranges: List<IntRange>, style: SpanStyle): AnnotatedString {
    // With no ranges the plain string is wrapped directly and no builder is used.
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        for (r in ranges) {
            val start = r.first.coerceIn(0, text.length)
            // IntRange is inclusive, so last + 1 gives an exclusive end. Clamping end to at least
            // start makes a reversed or out-of-bounds range collapse to empty instead of throwing.
            // For example, 2..4 on "hello" styles indices 2 until 5.
            val end = (r.last + 1).coerceIn(start, text.length)
            if (end > start) addStyle(style, start, end)
        }
    }
}
