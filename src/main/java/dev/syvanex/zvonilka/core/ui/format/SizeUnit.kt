package dev.syvanex.zvonilka.core.ui.format

import dev.syvanex.zvonilka.core.ui.R

/**
 * A file size's scale — what a [Formats.fileSize] number is measured in. The unit's localized word
 * ([res]) sits beside the number at call sites.
 *
 * [base] is the byte count one whole unit spans — it both derives the unit from a byte count
 * ([of]) and scales the same bytes to another unit.
 */
enum class SizeUnit(val res: Int, val base: Long) {
    B(R.string.zv_size_b, 1L),
    KB(R.string.zv_size_kb, 1024L),
    MB(R.string.zv_size_mb, 1048576L),
    GB(R.string.zv_size_gb, 1073741824L);

    companion object {
        /**
         * The smallest unit that isn't "absurd" for [bytes]: anything under a KiB reads as whole
         * bytes, and a unit is promoted once its value would round to 1024 or more (at 1023.5),
         * up to GB.
         */
        fun of(bytes: Long): SizeUnit {
            // Anything under 1024 bytes stays in bytes and is written without a fraction.
            if (bytes < KB.base) return B
            var unit = KB
            // Promotes at 1023.5 because that would display as 1024 in the smaller unit: 1023.6 KB
            // becomes 1,0 MB. The loop stops at GB.
            while (unit != GB && bytes.toDouble() / unit.base >= 1023.5) unit = entries[unit.ordinal + 1]
            return unit
        }
    }
}
