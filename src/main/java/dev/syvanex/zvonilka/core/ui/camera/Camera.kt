/*
 * Launches the camera from Compose, first asking for the CAMERA permission when CameraStart says
 * it is needed, and passes any failure to onProblem instead of crashing. The returned lambda
 * either starts the permission request, whose result callback then runs start through
 * afterPermission, or runs start directly through launch.
 */
package dev.syvanex.zvonilka.core.ui.camera

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Permission-aware camera launcher. [onProblem] receives failures; callers choose where to route
 * them.
 */
@Composable
fun rememberCameraStarter(onProblem: (CameraProblem) -> Unit, start: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // rememberUpdatedState lets the remembered lambda and the permission callback always call the
    // latest start and onProblem without being rebuilt.
    val currentStart by rememberUpdatedState(start)
    val currentProblem by rememberUpdatedState(onProblem)
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> CameraStart.afterPermission(granted) { currentStart() }?.let(currentProblem) }
    return remember(context, permission) {
        {
            if (CameraStart.needsPermission(context)) {
                CameraStart.launch { permission.launch(Manifest.permission.CAMERA) }?.let(currentProblem)
            } else {
                CameraStart.launch { currentStart() }?.let(currentProblem)
            }
        }
    }
}
