package dev.syvanex.zvonilka.client.core.impl

import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * One shared generator for all ids.
 */
private val random = SecureRandom()

/** A time-ordered UUID (version 7) whose first 48 bits are [ms]. */
internal fun uuid7(ms: Long): String {
    val b = ByteArray(16).also { random.nextBytes(it) }
    // The time goes in big-endian, so 0x0123456789AB fills bytes 0 to 5 with 01 23 45 67 89 AB.
    for (i in 0 until 6) b[i] = (ms ushr (40 - 8 * i)).toByte()
    // Sets the version nibble to 7.
    b[6] = (b[6].toInt() and 0x0f or 0x70).toByte()
    // Sets the variant bits to 10.
    b[8] = (b[8].toInt() and 0x3f or 0x80).toByte()
    val h = b.joinToString("") { "%02x".format(it) }
    // Grouped 8-4-4-4-12 from the 32 hex digits.
    return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
}

/** Lower-case hex SHA-256 of the file's bytes. */
@Throws(IOException::class)
internal fun sha256Hex(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read gives -1 only at the end; 0 bytes just loops.
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Without distinct JVM names this and the top-level function would share one signature.
 */
@JvmName("sha256HexOf")
internal fun File.sha256Hex(): String = sha256Hex(this)

/** Moves [from] onto [to], replacing it. */
@Throws(IOException::class)
internal fun moveFile(from: File, to: File) {
    to.parentFile?.mkdirs()
    try {
        // The atomic move is tried first. Where it cannot be done, a plain replacing move follows.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: IOException) {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

@JvmName("moveFileTo")
internal fun File.moveFile(target: File) = moveFile(this, target)

/** Leaves the wrapped stream open on close, so a zip entry can be handed to a reader that closes. */
internal class NonClosingOutput(out: OutputStream) : FilterOutputStream(out) {
    // The block goes straight through instead of byte by byte, as FilterOutputStream would.
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
    // Close only flushes; the wrapped stream stays open.
    override fun close() = flush()
}

internal class NonClosingInput(input: InputStream) : FilterInputStream(input) {
    override fun close() = Unit
}

/** A plain file name from a zip entry, or null when it would leave its folder. */
internal fun safeName(name: String): String? =
    name.takeIf { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it }
