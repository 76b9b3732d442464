package dev.syvanex.zvonilka.client.core.api

import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Contacts, the [Me] profile, and identity fingerprints.
 *
 * [myKeyCode] and [safetyNumber] are for comparing keys out of band.
 */
interface DirectoryApi {

    /** Refresh the contact list and profile from server. */
    suspend fun refresh(): Outcome<Unit>

    /** The contact list with decrypted nicknames. */
    val contacts: Flow<List<Contact>>

    /** The current user's decrypted profile (nickname + avatar). */
    val me: Flow<Me>

    /** Contact with [userId] (decrypted), or null. */
    fun contact(userId: String): Flow<Contact?>

    /** This device's key fingerprint to show for comparison. */
    suspend fun myKeyCode(): Outcome<String>

    /** The safety number for [userId]. */
    suspend fun safetyNumber(userId: String): Outcome<String>

    /** Set the display nickname. */
    suspend fun updateNickname(nickname: String): Outcome<Unit>

    /** Set the avatar from [jpeg]; null removes it. */
    suspend fun updateAvatar(jpeg: File?): Outcome<Unit>

    /** Create an invite link. */
    suspend fun createInvite(): Outcome<InviteLink>
}
