/*
 * Exports the signed-in account to a password-encrypted stream and restores it again, reporting
 * each phase as a Flow of Progress values that runs on the IO dispatcher. Export first writes a
 * plaintext zip to a temp file, then encrypts that file into the caller's stream. Import checks
 * the cleartext header against the current user, decrypts into a temp zip, and passes it to
 * restore, which unpacks the entries and reinstalls the identity. Both paths delete their temp
 * file in a finally block. lastBackupAtMs shows the stored LAST_BACKUP time only after load has
 * been called or an export has finished.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.BackupApi
import dev.syvanex.zvonilka.client.core.api.BackupInfo
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.BackupCipher
import dev.syvanex.zvonilka.crypto.CryptoException
import dev.syvanex.zvonilka.crypto.IdentityKeys
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.toBytes

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.encodeToString

/**
 * Encrypted account backup: one zip archive holding the identity keys and avatar (`keys.json`),
 * the database snapshot (`db`), avatars and optionally media, encrypted with the backup password.
 */
internal class BackupImpl(private val core: Core) : BackupApi {

    /**
     * Holds the epoch milliseconds of the last finished export, and stays null until load or
     * export sets it.
     */
    private val last = MutableStateFlow<Long?>(null)
    override val lastBackupAtMs: StateFlow<Long?> = last.asStateFlow()

    suspend fun load() {
        // If the stored value is missing or not numeric, the flow is reset to null.
        last.value = core.store.getValue(StoreKeys.LAST_BACKUP)?.toLongOrNull()
    }

    // ── Export ─────────────────────────────────────────────────────────────────────────────────

    override fun export(out: OutputStream, password: String, includeMedia: Boolean): Flow<Progress> = flow {
        // A password that fails validation ends the flow with a single Failed before anything is
        // written to out.
        Validator.password(password, FormField.BACKUP_PASSWORD)?.let {
            emit(Progress.Failed(it.toError())); return@flow
        }
        val me = core.record
        val identity = core.identity
        if (me == null || identity == null) {
            emit(Progress.Failed(ZvonError.NotLoggedIn)); return@flow
        }
        emit(Progress.Running(Progress.Stage.PREPARING, 0, null))

        // The plaintext archive is staged on disk so it can later be streamed whole into
        // BackupCipher.encrypt; the finally block removes it on success, failure or cancellation.
        val archive = core.files.newTempFile(".zip")
        try {
            ZipOutputStream(archive.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(KEYS))
                val keys = BackupKeys(me.userId, identity.export().toBytes(), core.store.getValue(StoreKeys.MY_AVATAR))
                zip.write(protocolJson.encodeToString(keys).encodeToByteArray())
                zip.closeEntry()
                emit(Progress.Running(Progress.Stage.KEYS, 1L, 1L))

                zip.putNextEntry(ZipEntry(DB))
                // The snapshot is written straight into the open db entry, and the entry is closed
                // only after the snapshot returns.
                core.store.snapshot(NonClosingOutput(zip))
                zip.closeEntry()
                emit(Progress.Running(Progress.Stage.DATABASE, 1L, 1L))

                core.files.list(FileArea.AVATARS).filter { it.isFile }.forEach { f ->
                    addFile(zip, "avatars/" + f.name, f)
                }
                if (includeMedia) {
                    // Unfinished downloads (`.part`) stay out of the backup.
                    val media = core.files.list(FileArea.MEDIA).filter { it.isFile && !it.name.endsWith(".part") }
                    // MEDIA progress counts bytes, not files: files of 3 MB and 1 MB emit done
                    // values of 3 MB and then 4 MB, each against a total of 4 MB.
                    val total = media.sumOf { it.length() }
                    var done = 0L
                    for (f in media) {
                        addFile(zip, "media/${f.name}", f)
                        done += f.length()
                        emit(Progress.Running(Progress.Stage.MEDIA, done, total))
                    }
                }
            }
            archive.inputStream().buffered().use {
                BackupCipher.encrypt(
                    input = it,
                    output = out,
                    password = password,
                    userId = me.userId,
                    createdAtMs = core.now(),
                    kdf = core.options.backupKdf,
                )
            }
            out.flush()
            // This time is read after encryption finishes, so it can be later than the createdAtMs
            // stored in the header.
            val at = core.now()
            core.store.putValue(StoreKeys.LAST_BACKUP, at.toString())
            last.value = at
            emit(Progress.Done)
        } finally {
            archive.delete()
        }
    }.catch { emit(Progress.Failed(if (it is IOException) ZvonError.StorageFull else ZvonError.Unknown(it.toString()))) }
        .flowOn(Dispatchers.IO)

    /**
     * Callers pass names with an avatars/ or media/ prefix, and restore sorts entries back into
     * file areas by that prefix.
     */
    private fun addFile(zip: ZipOutputStream, name: String, file: File) {
        zip.putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    // ── Import ─────────────────────────────────────────────────────────────────────────────────

    override fun import(input: InputStream, password: String): Flow<Progress> = flow {
        val me = core.record
        if (me == null) {
            emit(Progress.Failed(ZvonError.NotLoggedIn)); return@flow
        }
        emit(Progress.Running(Progress.Stage.PREPARING, 0, null))

        // Peek the cleartext header to catch a cross-account file before decrypting.
        val peek = BufferedInputStream(input, 64 * 1024)
        // The 256 KiB mark limit lets reset rewind to the start as long as readHeader consumes
        // less than that, so decrypt sees the whole stream including the header.
        peek.mark(256 * 1024)
        // Any failure to parse the header is reported as a wrong password, not as a format error.
        val header = try { BackupCipher.readHeader(peek) } catch (_: Exception) {
            emit(Progress.Failed(ZvonError.BackupWrongPassword)); return@flow
        }
        if (header.userId != me.userId) {
            emit(Progress.Failed(ZvonError.BackupOtherAccount)); return@flow
        }
        peek.reset()

        val archive = core.files.newTempFile(".zip")
        try {
            try {
                // A CryptoException means a wrong password; any other exception reaches the outer
                // catch, which reports the same error.
                archive.outputStream().buffered().use { BackupCipher.decrypt(peek, it, password) }
            } catch (_: CryptoException) {
                emit(Progress.Failed(ZvonError.BackupWrongPassword)); return@flow
            }
            emit(Progress.Running(Progress.Stage.RESTORING, 0, null))
            val error = restore(archive, me)
            emit(if (error != null) Progress.Failed(error) else Progress.Done)
        } finally {
            archive.delete()
        }
    }.catch { emit(Progress.Failed(ZvonError.BackupWrongPassword)) }
        .flowOn(Dispatchers.IO)

    /**
     * Returns null on success or the error to report; the caller emits Done or Failed from this
     * result.
     */
    private suspend fun restore(archive: File, me: SessionRecord): ZvonError? {
        // Device-specific values survive the database replacement.
        val keep = StoreKeys.DEVICE_VALUES.associateWith { core.store.getValue(it) }
        // Stays null unless a keys.json entry is found, and its absence is reported as a wrong
        // password.
        var keys: BackupKeys? = null

        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                // Entries are handled in archive order, and names that match no case are skipped.
                val entry = zip.nextEntry ?: break
                val name = entry.name
                when {
                    name == KEYS -> keys = protocolJson.decodeFromString(
                        BackupKeys.serializer(),
                        zip.readBytes().decodeToString(),
                    )
                    // The database is replaced as soon as its entry is read, before keys.json is
                    // checked at the end.
                    name == DB -> core.store.restore(NonClosingInput(zip))
                    // Entries whose name safeName rejects with null are not written.
                    name.startsWith("media/") -> safeName(name.removePrefix("media/"))?.let { n ->
                        core.files.file(FileArea.MEDIA, n).outputStream().use { zip.copyTo(it) }
                    }
                    name.startsWith("avatars/") -> safeName(name.removePrefix("avatars/"))?.let { n ->
                        core.files.file(FileArea.AVATARS, n).outputStream().use { zip.copyTo(it) }
                    }
                }
            }
        }

        val k = keys ?: return ZvonError.BackupWrongPassword
        // The user id inside the archive is checked again because the cleartext header was checked
        // separately.
        if (k.userId != me.userId) return ZvonError.BackupOtherAccount
        val identity = IdentityKeys.import(k.identity.toByteArray())

        // Device values read before the database was replaced are written back over whatever the
        // restored snapshot contained.
        keep.forEach { (key, value) -> core.store.putValue(key, value) }
        core.store.putValue(StoreKeys.MY_AVATAR, k.avatar)
        // The ETAG value is cleared after the restore.
        core.store.putValue(StoreKeys.ETAG, null)

        // The identity is set before publishing; if publishing fails, the error is returned with
        // the identity already set, and needsRestore and afterLogin are skipped.
        core.setIdentity(identity)
        val published = core.publishKeys(identity)
        if (published is Outcome.Err) return published.error
        core.setNeedsRestore(false)
        core.afterLogin()
        return null
    }

    // ── Inspect ────────────────────────────────────────────────────────────────────────────────

    override suspend fun inspect(input: InputStream): Outcome<BackupInfo> = try {
        // Reads only the cleartext header, so no password is needed; any failure becomes
        // BackupWrongPassword.
        val header = BackupCipher.readHeader(input)
        Outcome.Ok(
            BackupInfo(
                userId = header.userId,
                createdAtMs = header.createdAtMs,
                belongsToMe = header.userId == core.record?.userId,
            ),
        )
    } catch (_: Exception) {
        Outcome.Err(ZvonError.BackupWrongPassword)
    }

    /**
     * These are the fixed entry names shared by export and restore; everything else is stored
     * under the avatars/ and media/ prefixes.
     */
    private companion object {
        private const val DB = "db"
        private const val KEYS = "keys.json"
    }
}
