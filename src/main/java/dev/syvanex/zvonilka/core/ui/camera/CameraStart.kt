package dev.syvanex.zvonilka.core.ui.camera

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/** Platform policy behind [rememberCameraStarter]. */
object CameraStart {
    /**
     * Only an app that declares the CAMERA permission has to hold it before starting the camera.
     * The declaration is read from the package on every call; a failed lookup counts as declared.
     */
    fun needsPermission(context: Context): Boolean {
        // A failed package lookup falls back to true, so the runtime check still decides.
        val declared = runCatching {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty()
                .contains(Manifest.permission.CAMERA)
        }.getOrElse { true }

        // When CAMERA is not declared, no request is made and the starter runs directly.
        return declared &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
    }

    /** Running the starter reports a missing camera app or a refused permission instead of a crash. */
    fun launch(start: () -> Unit): CameraProblem? = try {
        // Any exception other than the two caught below propagates to the caller.
        start()
        null
    } catch (_: ActivityNotFoundException) {
        // No activity can handle the camera start.
        CameraProblem.NoCameraApp
    } catch (_: SecurityException) {
        // The camera start was refused by the platform even after the permission check.
        CameraProblem.PermissionDenied
    }

    /** Opens the camera once the permission is granted; a refusal is reported as [CameraProblem.PermissionDenied]. */
    fun afterPermission(granted: Boolean, start: () -> Unit): CameraProblem? =
        if (granted) launch(start) else CameraProblem.PermissionDenied
}
