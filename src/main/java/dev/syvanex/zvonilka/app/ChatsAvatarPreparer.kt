package dev.syvanex.zvonilka.app

import android.content.Context
import android.net.Uri

import java.io.File

/** Reference to [prepareAvatar] used by the chats screens. */
internal object ChatsAvatarPreparer : suspend (Context, Uri) -> File {
    /**
     * Same behaviour as the onboarding preparer; both call prepareAvatar directly.
     */
    override suspend fun invoke(context: Context, uri: Uri) = prepareAvatar(context, uri)
}
