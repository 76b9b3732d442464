package dev.syvanex.zvonilka.feature.settings.platform

import android.content.Context
import androidx.core.content.FileProvider
import dev.syvanex.zvonilka.feature.settings.R
import java.io.File

/** FileProvider of the settings module (downloaded updates, camera shots); authority `<package>.settings.files`. */
class SettingsFileProvider : FileProvider(R.xml.settings_file_paths) {
    companion object {
        fun uriFor(context: Context, file: File) =
            getUriForFile(context, "${context.packageName}.settings.files", file)
    }
}
