package dev.syvanex.zvonilka.app

import android.content.Context
import android.net.Uri

import java.io.File

/** Reference to [prepareAvatar] used by the onboarding screens. */
internal object OnboardingAvatarPreparer : suspend (Context, Uri) -> File {
    /**
     * Same behaviour as the chats preparer; both call prepareAvatar directly.
     */
    override suspend fun invoke(context: Context, uri: Uri) = prepareAvatar(context, uri)
}
