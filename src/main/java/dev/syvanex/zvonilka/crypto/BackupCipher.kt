package dev.syvanex.zvonilka.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Шифрование файла резервной копии паролем.
 *
 * Пароль слабее криптографического ключа, поэтому ключ из него получается
 * через KDF (Argon2id), а сам поток шифруется уже [StreamCipher].
 *
 * Файл начинается заголовком, он виден открытым и одновременно привязан к
 * ключам через свой хэш в HKDF, так что подмена параметров Argon2 или соли ломает проверку.
 */
object BackupCipher {

    private const val VERSION: Byte = 1
    private const val SALT = 16
    // Магия, версия, параметры KDF, соль, время создания и длина id.
    private const val FIXED = 4 + 1 + 4 + 4 + 1 + SALT + 8 + 2
    /**
     * Length of the check value stored right after the header. It matches the default 32-byte
     * output of Prim.hkdf.
     */
    private const val CHECK = 32

    // Выше этих потолков параметры считаются испорченным файлом: это не даст
    // вызвать зависание или память на гигабайт из одного поддельного байта.
    private const val MAX_MEMORY_KIB = 131_072 // 128 МБ.
    private const val MAX_ITERATIONS = 10

    private val MAGIC = "ZVBK".encodeToByteArray()
    /**
     * The two labels must differ so that the stream key and the check value are different, even
     * though both come from the same master. Changing either label makes existing backups
     * undecryptable.
     */
    private val STREAM_INFO = "zv-backup-stream-v1".encodeToByteArray()
    private val CHECK_INFO = "zv-backup-check-v1".encodeToByteArray()

    @Throws(IOException::class)
    fun encrypt(
        input: InputStream,
        output: OutputStream,
        password: String,
        userId: String,
        createdAtMs: Long = System.currentTimeMillis(),
        kdf: KdfParams = KdfParams.DEFAULT,
    ) {
        // A fresh salt per file means the same password gives a different master key for every
        // backup.
        val salt = Prim.randomBytes(SALT)
        val header = headerBytes(kdf, salt, createdAtMs, userId)
        // Ошибка неверного пароля показывается до того, как полетят данные.
        val (key, check) = keys(password, salt, kdf, header)
        // The order is header, then exactly CHECK bytes, then the stream. decrypt reads them back
        // in this order with no other framing.
        output.write(header)
        output.write(check)
        StreamCipher.encrypt(input, output, key)
    }

    /** Бросает [CryptoException.WrongPassword], если пароль не тот. */
    @Throws(
        CryptoException.BadFormat::class,
        CryptoException.Truncated::class,
        CryptoException.WrongPassword::class,
        IOException::class,
    )
    fun decrypt(input: InputStream, output: OutputStream, password: String): BackupHeader {
        val parsed = parse(input)
        // Keys are derived from the header bytes as they were read. If any header byte is altered,
        // the check value changes and decrypt reports WrongPassword.
        val (key, check) = keys(password, parsed.salt, parsed.kdf, parsed.raw)

        // If the file ends before the check value, it is reported as Truncated rather than
        // WrongPassword.
        val stored = StreamCipher.readUpTo(input, CHECK)
        if (stored.size != CHECK) throw CryptoException.Truncated()
        if (!Prim.constantTimeEquals(stored, check)) throw CryptoException.WrongPassword()

        StreamCipher.decrypt(input, output, key)
        return parsed.header
    }

    /** Читает заголовок без расшифровки, нужно чтобы показать «что за файл». */
    @Throws(CryptoException.BadFormat::class, IOException::class)
    fun readHeader(input: InputStream): BackupHeader = parse(input).header

    private class Parsed(
        val header: BackupHeader,
        val kdf: KdfParams,
        val salt: ByteArray,
        /** Сами байты заголовка, на них посажена привязка к ключу. */
        val raw: ByteArray,
    )

    @Throws(IOException::class)
    private fun headerBytes(
        kdf: KdfParams,
        salt: ByteArray,
        createdAtMs: Long,
        userId: String,
    ): ByteArray {
        val id = userId.encodeToByteArray()
        /**
         * writeShort keeps only 16 bits, so a 70 000-byte id would write a wrong length and break
         * parsing.
         */
        require(id.size <= 0xFFFF) { "userId слишком длинный" }

        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(MAGIC)
            writeByte(VERSION.toInt())
            writeInt(kdf.memoryKiB)
            writeInt(kdf.iterations)
            // writeByte keeps only the low 8 bits. parse accepts only 1..16.
            writeByte(kdf.parallelism)
            write(salt)
            writeLong(createdAtMs)
            writeShort(id.size)
            write(id)
            flush()
        }
        return out.toByteArray()
    }

    @Throws(CryptoException.BadFormat::class, IOException::class)
    private fun parse(input: InputStream): Parsed {
        // readUpTo returns fewer bytes at end of stream. A file shorter than the 40 fixed bytes is
        // treated as not a backup.
        val fixed = StreamCipher.readUpTo(input, FIXED)
        if (fixed.size < FIXED ||
            !fixed.copyOfRange(0, 4).contentEquals(MAGIC) ||
            fixed[4] != VERSION
        ) {
            throw CryptoException.BadFormat("это не файл бэкапа Звонилки")
        }

        // Skips the 4 magic bytes and the version byte, which were already checked.
        val head = DataInputStream(ByteArrayInputStream(fixed, 5, FIXED - 5))
        val memoryKiB = head.readInt()
        val iterations = head.readInt()
        val parallelism = head.readUnsignedByte()
        val salt = ByteArray(SALT).also { head.readFully(it) }
        val createdAtMs = head.readLong()
        val idLength = head.readUnsignedShort()

        // This range check runs before Argon2, so a forged header cannot make keys() allocate or
        // loop beyond the caps.
        if (memoryKiB !in 8..MAX_MEMORY_KIB ||
            iterations !in 1..MAX_ITERATIONS ||
            parallelism !in 1..16
        ) {
            throw CryptoException.BadFormat("параметры бэкапа")
        }

        // idLength is at most 65 535, so this read is bounded.
        val id = StreamCipher.readUpTo(input, idLength)
        if (id.size != idLength) throw CryptoException.BadFormat("заголовок бэкапа обрезан")

        // raw is fixed plus id, the same bytes headerBytes produced, so both sides hash identical
        // input.
        return Parsed(
            BackupHeader(id.decodeToString(), createdAtMs),
            KdfParams(memoryKiB, iterations, parallelism),
            salt,
            fixed + id,
        )
    }

    /** Ключ потока и проверочное значение из одного вывода Argon2id, разными метками HKDF. */
    private fun keys(
        password: String,
        salt: ByteArray,
        kdf: KdfParams,
        header: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(kdf.iterations)
            .withMemoryAsKB(kdf.memoryKiB)
            .withParallelism(kdf.parallelism)
            .withSalt(salt)
            .build()

        // This is the slow step. Its memory and time are set by the checked KdfParams.
        val generator = Argon2BytesGenerator().apply { init(params) }
        val master = ByteArray(32)
        generator.generateBytes(password.encodeToByteArray(), master)

        // Хэш заголовка в info привязывает сами ключи к конкретным параметрам.
        val headerHash = Prim.sha256(header)
        val streamKey = Prim.hkdf(master, null, STREAM_INFO + headerHash)
        val check = Prim.hkdf(master, null, CHECK_INFO + headerHash)
        return streamKey to check
    }
}
