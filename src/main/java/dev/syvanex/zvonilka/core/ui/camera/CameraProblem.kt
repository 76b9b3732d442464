package dev.syvanex.zvonilka.core.ui.camera

import androidx.annotation.StringRes
import dev.syvanex.zvonilka.core.ui.R

/** Why the camera could not be shown. The UI layer renders the hint text for each case. */
enum class CameraProblem(@StringRes val messageRes: Int) {
    /**
     * The order of entries is not used; each case only carries its hint string.
     */
    PermissionDenied(R.string.zv_camera_denied),
    NoCameraApp(R.string.zv_camera_missing),
}
