package dev.syvanex.zvonilka.feature.media

/** Пресеты пропорций кропа (null = FREE, без фиксированной пропорции). */
enum class CropAspect(
    val ratio: Float?,
) {
    /**
     * No ratio, so the crop box may take any width and height.
     */
    FREE(null),
    SQUARE(1f),
    R4_3(4f / 3f),
    R16_9(16f / 9f),
}
