package dev.syvanex.zvonilka.client.core.api

import java.io.File

/**
 * Автор сообщения.
 * [avatarFile] — `null`, когда аватара нет.
 */
data class Author(val userId: String, val nickname: String, val avatarFile: File?)
