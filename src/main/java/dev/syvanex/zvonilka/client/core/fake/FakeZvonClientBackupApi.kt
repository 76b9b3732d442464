/*
 * Simulates backup export and import over FakeZvonClient's shared state. Export writes three
 * newline-separated lines (a marker, the user id and a timestamp) and then sets client.lastBackup,
 * which lastBackupAtMs exposes. Import and inspect parse that text back through readBackup, and a
 * successful import clears client.restoreNeeded.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.BackupApi
import dev.syvanex.zvonilka.client.core.api.BackupInfo
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.FormField

import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

internal class FakeZvonClientBackupApi(private val client: FakeZvonClient) : BackupApi {

    override val lastBackupAtMs: StateFlow<Long?> = client.lastBackup.asStateFlow()

    override fun export(out: OutputStream, password: String, includeMedia: Boolean): Flow<Progress> = flow {
        val bad = client.validatePassword(password, FormField.BACKUP_PASSWORD)
        if (bad != null) return@flow emit(Progress.Failed(bad))
        // The stage total counts MEDIA only when media is included, so with media the last Running
        // step reads 3 of 3.
        val stages = if (includeMedia) 3L else 2L
        emit(Progress.Running(Progress.Stage.PREPARING, 0, stages))
        emit(Progress.Running(Progress.Stage.KEYS, 1, stages))
        emit(Progress.Running(Progress.Stage.DATABASE, 2, stages))
        if (includeMedia) emit(Progress.Running(Progress.Stage.MEDIA, 3, stages))
        out.write("${FakeData.BACKUP_MAGIC}\n${client.me().userId}\n${client.now()}".encodeToByteArray())
        out.flush()
        client.lastBackup.value = client.now()
        emit(Progress.Done)
    }

    override fun import(input: InputStream, password: String): Flow<Progress> = flow {
        val stored = readBackup(input)
        // When the world has no signed-in user, the current id falls back to FakeData.ME, the same
        // rule inspect uses.
        val mine = client.world.value.me?.userId ?: FakeData.ME
        when {
            // "wrongpass" simulates an incorrect backup password
            stored == null || password == FakeData.BAD_PASSWORD -> emit(Progress.Failed(ZvonError.BackupWrongPassword))
            // A readable backup with an accepted password still fails when its stored user id
            // differs from the current one.
            stored.first != mine -> emit(Progress.Failed(ZvonError.BackupOtherAccount))
            else -> {
                emit(Progress.Running(Progress.Stage.RESTORING, 0, 2))
                emit(Progress.Running(Progress.Stage.RESTORING, 1, 2))
                client.restoreNeeded.value = false
                emit(Progress.Done)
            }
        }
    }

    override suspend fun inspect(input: InputStream): Outcome<BackupInfo> = client.open {
        // Unreadable input is reported as a wrong password; the flag tells whether the backup's
        // user id matches the current one.
        readBackup(input)?.let { (userId, at) -> Outcome.Ok(BackupInfo(userId, at, userId == (client.world.value.me?.userId ?: FakeData.ME))) }
            ?: Outcome.Err(ZvonError.BackupWrongPassword)
    }

    private fun readBackup(input: InputStream): Pair<String, Long>? {
        val lines = input.readBytes().decodeToString().lines()
        // Fewer than three lines or a wrong marker gives null; a non-numeric time becomes 0, so
        // lines with user u1 and time abc yield u1 to 0.
        if (lines.size < 3 || lines[0] != FakeData.BACKUP_MAGIC) return null
        return lines[1] to (lines[2].toLongOrNull() ?: 0L)
    }
}
