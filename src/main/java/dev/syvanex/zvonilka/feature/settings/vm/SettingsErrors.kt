package dev.syvanex.zvonilka.feature.settings.vm

import android.system.ErrnoException
import android.system.OsConstants
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Maps a client error onto the problem a settings screen shows; errors it does not tell apart are [SettingsProblem.FAILED]. */
internal fun ZvonError.toProblem(): SettingsProblem = when (this) {
    ZvonError.Network -> SettingsProblem.NETWORK
    ZvonError.StorageFull -> SettingsProblem.STORAGE_FULL
    ZvonError.Forbidden, ZvonError.NotAMember -> SettingsProblem.FORBIDDEN
    ZvonError.NotFound -> SettingsProblem.NOT_FOUND
    ZvonError.LastAdmin -> SettingsProblem.LAST_ADMIN
    else -> SettingsProblem.FAILED
}

/** Function form of [ZvonError.toProblem]. */
@JvmName("problemOf")
internal fun toProblem(error: ZvonError): SettingsProblem = error.toProblem()

/** True when the write failed because the disk is full (ENOSPC). */
internal fun IOException.isNoSpace(): Boolean =
    generateSequence<Throwable>(this) { it.cause }.any {
        (it is ErrnoException && it.errno == OsConstants.ENOSPC) ||
            it.message?.let { m -> "ENOSPC" in m || "No space left" in m } == true
    }

/** Lower-case hex SHA-256 of [file]'s contents. */
internal fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
