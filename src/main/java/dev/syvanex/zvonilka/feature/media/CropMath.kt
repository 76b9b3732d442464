package dev.syvanex.zvonilka.feature.media

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object CropMath {
    private const val MIN_SIDE = 0.1f

    /** Upright (post-rotation) dimensions for [quarterTurns]. */
    fun rotatedSize(width: Int, height: Int, quarterTurns: Int): Pair<Int, Int> =
        if (Math.floorMod(quarterTurns, 2) == 1) height to width else width to height

    /** The largest crop rect of [aspect] that fits inside a [imageWidth]×[imageHeight] image, centered. */
    fun fit(aspect: CropAspect, imageWidth: Float, imageHeight: Float): NormRect {
        val r = aspect.ratio ?: return NormRect.FULL
        return if (imageWidth / imageHeight > r) {
            val nw = imageHeight * r / imageWidth
            // nw is the crop width as a fraction of image width at full height; a 2000×1000 image
            // with ratio 1 gives nw = 0.5, so left/right are 0.25 and 0.75.
            NormRect((1f - nw) / 2, 0f, (1f + nw) / 2, 1f)
        } else {
            // Image is taller than the ratio, so the crop spans full width; a 1000×2000 image with
            // ratio 1 gives nh = 0.5, top 0.25, bottom 0.75.
            val nh = imageWidth / (r * imageHeight)
            NormRect(0f, (1f - nh) / 2, 1f, (1f + nh) / 2)
        }
    }

    /** Convert a normalized rect to clamped pixel coordinates on a [width]×[height] source. */
    fun toPixels(rect: NormRect, width: Int, height: Int): PixelRect {
        val x = (rect.left * width).roundToInt().coerceIn(0, width - 1)
        val y = (rect.top * height).roundToInt().coerceIn(0, height - 1)
        // Lower bound x + 1 guarantees a width of at least one pixel even when the rect rounds to
        // zero size; same for bottom.
        val right = (rect.right * width).roundToInt().coerceIn(x + 1, width)
        val bottom = (rect.bottom * height).roundToInt().coerceIn(y + 1, height)
        return PixelRect(x, y, right - x, bottom - y)
    }

    /** One quarter turn: bump the turn count and refit within the rotated bounds. */
    fun rotate(spec: CropSpec, aspect: CropAspect, uprightWidth: Int, uprightHeight: Int): CropSpec {
        val turns = Math.floorMod(spec.quarterTurns + 1, 4)
        // The refit uses the dimensions after the new turn, so a landscape source becomes portrait
        // on odd turns before the aspect fit.
        val (w, h) = rotatedSize(uprightWidth, uprightHeight, turns)
        return CropSpec(turns, fit(aspect, w.toFloat(), h.toFloat()))
    }

    /**
     * Move a handle (or the whole rect) by a normalized delta. Corner resize respects [aspect]
     * ratio (the side that moved more drives, the other follows) and keeps the opposite corner
     * fixed; both always stay inside the image and never degenerate below [MIN_SIDE] of the
     * smaller image side.
     */
    fun drag(
        rect: NormRect,
        handle: CropHandle,
        dx: Float,
        dy: Float,
        aspect: CropAspect,
        imageWidth: Float,
        imageHeight: Float,
    ): NormRect {
        val w = imageWidth
        val h = imageHeight
        val l = rect.left * w
        val t = rect.top * h
        val r = rect.right * w
        val b = rect.bottom * h

        if (handle == CropHandle.MOVE) {
            val cw = r - l
            val ch = b - t
            // Clamping the origin to w - cw keeps the rect's size unchanged while stopping it at
            // the image edge.
            val nl = (l + dx * w).coerceIn(0f, w - cw)
            val nt = (t + dy * h).coerceIn(0f, h - ch)
            return NormRect(nl / w, nt / h, (nl + cw) / w, (nt + ch) / h)
        }

        val min = MIN_SIDE * minOf(w, h)
        val isLeft = handle == CropHandle.TOP_LEFT || handle == CropHandle.BOTTOM_LEFT
        val isTop = handle == CropHandle.TOP_LEFT || handle == CropHandle.TOP_RIGHT

        // Opposite corner is the anchor.
        val ax = if (isLeft) r else l
        val ay = if (isTop) b else t
        val maxW = if (isLeft) ax else w - ax
        val maxH = if (isTop) ay else h - ay

        // The active corner follows the finger.
        val cx = (if (isLeft) l else r) + dx * w
        val cy = (if (isTop) t else b) + dy * h
        // Dragging the corner past the anchor collapses that side to zero, which the min clamp
        // below then raises, so the rect never flips.
        val rawW = if ((isLeft && cx > ax) || (!isLeft && cx < ax)) 0f else abs(cx - ax)
        val rawH = if ((isTop && cy > ay) || (!isTop && cy < ay)) 0f else abs(cy - ay)

        val newW: Float
        val newH: Float
        val ratio = aspect.ratio
        if (ratio == null) {
            newW = rawW.coerceIn(min, maxW)
            newH = rawH.coerceIn(min, maxH)
        } else {
            val curW = r - l
            // Whichever side changed more from the current width drives the resize; rawH is scaled
            // by ratio so both compare in width units.
            val byW = abs(rawW - curW) >= abs(rawH * ratio - curW)
            val candidate = if (byW) rawW else rawH * ratio
            // cap is the widest crop whose matching height still fits above or below the anchor.
            val cap = minOf(maxW, maxH * ratio)
            // Lower bound keeps both sides at least min, but never exceeds cap, so a tight space
            // wins over the minimum size.
            newW = candidate.coerceIn(minOf(max(min, min * ratio), cap), cap)
            newH = newW / ratio
        }

        val nl = if (isLeft) ax - newW else ax
        val nr = if (isLeft) ax else ax + newW
        val nt = if (isTop) ay - newH else ay
        val nb = if (isTop) ay else ay + newH
        return NormRect(nl / w, nt / h, nr / w, nb / h)
    }
}
