package dev.syvanex.zvonilka.crypto

import java.io.InputStream
import java.io.OutputStream

/**
 * Шифрование файлов.
 *
 * Поток режется на куски по 64 KiB; у каждого свой тег. Куски шифруются
 * через [Prim.seal] со счётчиком + флагом финала в последнем байте nonce,
 * так что обрезанный поток не выдать за полный.
 */
object StreamCipher {

    const val CHUNK_SIZE = 64 * 1024
    const val CIPHER_CHUNK_SIZE = CHUNK_SIZE + Prim.TAG
    private const val NONCE = 12

    fun newKey(): ByteArray = Prim.randomBytes(32)

    /** Размер шифрованного файла по размеру открытого — для Content-Length. */
    fun cipherSize(plainSize: Long): Long {
        // Empty input still produces one tagged chunk. Examples: 0 → 16, 65536 → 65552, 65537 →
        // 65569.
        val chunks = if (plainSize == 0L) 1L else (plainSize + CHUNK_SIZE - 1) / CHUNK_SIZE
        return plainSize + chunks * Prim.TAG
    }

    /** Байтовое смещение куска в шифрованном файле — для заголовка Range. */
    fun cipherOffset(chunkIndex: Long): Long = chunkIndex * CIPHER_CHUNK_SIZE

    /**
     * Шифрует поток в поток, возвращает число записанных байт.
     * Пустой вход — один пустой финальный кусок, чтобы усечение до нуля
     * тоже не осталось незамеченным.
     */
    fun encrypt(input: InputStream, output: OutputStream, key: ByteArray): Long {
        requireKey(key)
        var written = 0L
        var chunkIndex = 0L
        var current = readUpTo(input, CHUNK_SIZE)
        while (true) {
            // A full chunk needs a look-ahead read; a short chunk is always the last one.
            val next = if (current.size < CHUNK_SIZE) null else readUpTo(input, CHUNK_SIZE)
            // If the input length is an exact multiple of 64 KiB, the last full chunk carries the
            // final flag and no empty chunk follows.
            val last = next == null || next.isEmpty()
            val sealed = Prim.seal(key, nonce(chunkIndex, last), current)
            output.write(sealed)
            written += sealed.size
            if (last || next == null) break
            current = next
            chunkIndex++
        }
        return written
    }

    /**
     * Дешифрует поток с куска [firstChunk] (0 — с начала) до финального.
     *
     * @throws CryptoException.Truncated если поток закончился без финального куска
     * @throws CryptoException.Tampered   если кусок не сошёлся
     */
    fun decrypt(input: InputStream, output: OutputStream, key: ByteArray, firstChunk: Long = 0): Long {
        requireKey(key)
        var written = 0L
        var chunkIndex = firstChunk
        var current = readUpTo(input, CIPHER_CHUNK_SIZE)
        if (current.isEmpty()) throw CryptoException.Truncated()
        while (true) {
            // A short chunk means end of stream, and only the chunk after it tells a full chunk
            // whether it is the last.
            val next = if (current.size < CIPHER_CHUNK_SIZE) null else readUpTo(input, CIPHER_CHUNK_SIZE)
            if (next == null || next.isEmpty()) break // current — последний
            val plain = Prim.open(key, nonce(chunkIndex, last = false), current)
                ?: throw CryptoException.Tampered("кусок $chunkIndex")
            output.write(plain)
            written += plain.size
            current = next
            chunkIndex++
        }
        val plain = Prim.open(key, nonce(chunkIndex, last = true), current)
            ?: if (Prim.open(key, nonce(chunkIndex, last = false), current) != null) {
                throw CryptoException.Truncated()
            } else {
                throw CryptoException.Tampered("кусок $chunkIndex")
            }
        output.write(plain)
        return written + plain.size
    }

    private fun nonce(index: Long, last: Boolean): ByteArray {
        val n = ByteArray(NONCE)
        // Bytes 0–2 stay zero, bytes 3–10 hold the index big-endian, and byte 11 is the final
        // flag. Example: index 1 sets n[10]=1.
        for (i in 0 until 8) n[3 + i] = (index ushr (56 - 8 * i)).toByte()
        n[11] = if (last) 1 else 0
        return n
    }

    private fun requireKey(key: ByteArray) {
        if (key.size != 32) throw CryptoException.BadFormat("ключ файла")
    }

    /** Читает до [n] байт; если поток кончился раньше, результат короче. */
    internal fun readUpTo(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than asked, so the loop runs until n bytes are read or
            // EOF.
            val r = input.read(buf, off, n - off)
            if (r < 0) break
            off += r
        }
        return if (off == n) buf else buf.copyOf(off)
    }
}
