/*
 * Holds one call participant's user id, nickname and optional avatar file.
 */
package dev.syvanex.zvonilka.client.core.api

import java.io.File

data class CallPeer(val userId: String, val nickname: String, val avatarFile: File?)
