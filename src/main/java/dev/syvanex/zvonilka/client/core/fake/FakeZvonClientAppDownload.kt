/*
 * Simulates an app download: DOWNLOADING at zero and at half of release.sizeBytes, then writes a
 * small text file as the APK, then VERIFYING at full size and Done.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.Release

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Fake download: reports progress and writes a placeholder APK to the target file. */
internal fun fakeZvonClientAppDownload(release: Release, target: File): Flow<Progress> = flow {
    emit(Progress.Running(Progress.Stage.DOWNLOADING, 0, release.sizeBytes))
    emit(Progress.Running(Progress.Stage.DOWNLOADING, release.sizeBytes / 2, release.sizeBytes))
    // The file is written before VERIFYING is emitted, so a collector reaching that stage finds it
    // present.
    target.writeBytes("fake apk ${release.versionName}".encodeToByteArray())
    emit(Progress.Running(Progress.Stage.VERIFYING, release.sizeBytes, release.sizeBytes))
    emit(Progress.Done)
}
