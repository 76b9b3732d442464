/*
 * Serves media-module files through a FileProvider built from R.xml.media_file_paths, with
 * authority() returning the matching authority.
 */
package dev.syvanex.zvonilka.feature.media

import androidx.core.content.FileProvider

/** FileProvider медиа-модуля; authority — `<package>.media.files`. */
class MediaFileProvider : FileProvider(R.xml.media_file_paths) {
    companion object {
        fun authority(packageName: String): String = "$packageName.media.files"
    }
}
