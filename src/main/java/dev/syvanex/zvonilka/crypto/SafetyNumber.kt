package dev.syvanex.zvonilka.crypto

/**
 * Цифровые отпечатки: 60 байт хеша → 12 групп по 5 цифр = 60 цифр.
 */
object SafetyNumber {

    const val DIGITS = 60

    private val PAIR_INFO = "zv-safety-v1".encodeToByteArray()
    private val SELF_INFO = "zv-fingerprint-v1".encodeToByteArray()

    /** Общий номер двух участников; порядок аргументов несущественен. */
    fun of(a: PublicIdentity, b: PublicIdentity): String {
        val ka = a.toBytes()
        val kb = b.toBytes()
        // лексикографически меньший ключ — первым
        val (first, second) = if (compareUnsigned(ka, kb) <= 0) ka to kb else kb to ka
        return digits(Prim.sha256(PAIR_INFO, first, second))
    }

    /** Отпечаток одного ключа. */
    fun fingerprint(a: PublicIdentity): String =
        digits(Prim.sha256(SELF_INFO, a.toBytes()))

    private fun digits(seed: ByteArray): String {
        // 12 групп по 5 байт — берём 64 байта хеш-потока по счётчику
        val bytes = Prim.sha256(seed, byteArrayOf(0)) + Prim.sha256(seed, byteArrayOf(1))
        val sb = StringBuilder(DIGITS)
        for (group in 0 until 12) {
            var v = 0L
            // Five bytes make a 40-bit big-endian value; mod 100000 keeps five digits, and
            // padStart keeps leading zeros, e.g. 42 becomes "00042".
            for (j in 0 until 5) v = (v shl 8) or (bytes[group * 5 + j].toLong() and 0xFF)
            sb.append((v % 100_000).toString().padStart(5, '0'))
        }
        return sb.toString()
    }

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            // Bytes are masked to 0..255, so 0x80 sorts after 0x7F.
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /** Номер, разбитый на группы по 5 цифр, — для отрисовки. */
    fun groups(number: String): List<String> = number.chunked(5)
}
