package dev.syvanex.zvonilka.feature.media

/**
 * План перекодирования видео: уменьшаем разрешение до целевого и задаём битрейт.
 */
object VideoTranscode {
    /** Целевая короткая сторона кадра после сжатия (px); длинную ужимаем пропорционально. */
    const val TARGET_SHORT_SIDE = 720

    /** Целевой битрейт видео (бит/с). */
    const val VIDEO_BITRATE = 2_000_000

    /** MIME видеокодека (H.264). */
    const val VIDEO_MIME = "video/avc"

    /**
     * План видеодорожки при разрешении исходника [srcWidth]×[srcHeight] и указанном дисплейном
     * повороте [rotationDegrees]. Возвращает обработанные размеры + целевой MIME/битрейт.
     */
    fun plan(srcWidth: Int, srcHeight: Int, rotationDegrees: Int): VideoTranscodePlan {
        // Normalises negative angles too: -90 becomes 270, so the source is treated as rotated.
        val rotated = ((rotationDegrees % 360) + 360) % 360 == 90 ||
            ((rotationDegrees % 360) + 360) % 360 == 270
        val dispW = if (rotated) srcHeight else srcWidth
        val dispH = if (rotated) srcWidth else srcHeight
        val shortSide = minOf(dispW, dispH)
        val scale: Long
        // Уменьшаем только если исходник больше цели; иначе оставляем размер исходника.
        if (shortSide > TARGET_SHORT_SIDE) {
            scale = TARGET_SHORT_SIDE.toLong()
            // Rounds to nearest: 1920×1080 scales to (1920·720+540)/1080 = 1280 wide. Long math
            // keeps dispW·720 from overflowing Int.
            val w = ((dispW * scale + shortSide / 2) / shortSide).toInt()
            val h = ((dispH * scale + shortSide / 2) / shortSide).toInt()
            return mkPlan(w, h)
        }
        // Sources at or below 720 on the short side keep their size, apart from even rounding.
        return mkPlan(dispW, dispH)
    }

    /**
     * Even sizes are required by common H.264 encoders; 853 becomes 852.
     */
    private fun mkPlan(width: Int, height: Int): VideoTranscodePlan {
        // Размеры округляем вниз до чётных.
        return VideoTranscodePlan(
            width = width - width % 2,
            height = height - height % 2,
            videoMime = VIDEO_MIME,
            videoBitrate = VIDEO_BITRATE,
        )
    }
}
