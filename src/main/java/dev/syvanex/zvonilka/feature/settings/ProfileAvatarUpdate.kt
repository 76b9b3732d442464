package dev.syvanex.zvonilka.feature.settings

import android.content.Context
import android.net.Uri

import dev.syvanex.zvonilka.feature.settings.platform.AvatarImages
import dev.syvanex.zvonilka.feature.settings.vm.ProfileViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wires a picked [Uri] into the VM's avatar pipeline. The [AvatarImages] preparation runs on
 * [Dispatchers.IO]; a null result from it is surfaced via [ProfileViewModel.avatarFailed].
 */
internal suspend fun ProfileViewModel.updateAvatar(context: Context, uri: Uri) {
    // Preparation runs off the caller's dispatcher so file and decode work does not block it; the
    // result is handled after returning to the caller's context.
    val file = withContext(Dispatchers.IO) { AvatarImages.prepare(context, uri) }
    // Exactly one of setAvatar or avatarFailed runs per call.
    if (file != null) {
        setAvatar(file)
    } else {
        avatarFailed()
    }
}
