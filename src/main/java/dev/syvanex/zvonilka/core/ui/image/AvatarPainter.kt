package dev.syvanex.zvonilka.core.ui.image

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The avatar image in [file], decoded off the main thread; null while loading, without a file or
 * when it can't be decoded, so the caller shows its initial-letter fallback.
 */
@Composable
fun rememberAvatarPainter(file: File?): Painter? {
    val painter by produceState<Painter?>(null, file) {
        value = file?.let {
            withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it.path) }
                ?.let { bitmap -> BitmapPainter(bitmap.asImageBitmap()) }
        }
    }
    return painter
}
