package dev.syvanex.zvonilka.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.syvanex.zvonilka.core.ui.camera.rememberCameraStarter
import dev.syvanex.zvonilka.core.ui.components.Avatar
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.image.rememberAvatarPainter
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.platform.SettingsFileProvider
import dev.syvanex.zvonilka.feature.settings.vm.ProfileViewModel
import java.io.File
import kotlinx.coroutines.launch

/** Profile editor: avatar from the gallery or the camera, and the nickname. */
@Composable
fun ProfileScreen(deps: SettingsDeps, onBack: () -> Unit) {
    val vm: ProfileViewModel = viewModel { ProfileViewModel(deps.client) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { vm.updateAvatar(context, uri) }
    }
    val shot = remember { File(context.cacheDir, "camera/avatar.jpg") }
    val shotUri = remember { lazy { SettingsFileProvider.uriFor(context, shot.apply { parentFile?.mkdirs() }) } }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) scope.launch { vm.updateAvatar(context, shotUri.value) }
    }
    val startCamera = rememberCameraStarter(onProblem = vm::cameraFailed) { camera.launch(shotUri.value) }
    val onNickname = remember(vm) { ProfileScreenNicknameHandler(vm) }
    val save = remember(vm) { ProfileScreenSave(vm) }

    SettingsPage(title = stringResource(R.string.st_profile), onBack = onBack) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Avatar(state.nickname, state.userId, 96.dp, avatar = rememberAvatarPainter(state.avatarFile))
            if (state.avatarBusy) CircularProgressIndicator()
            Row {
                ZTextButton(stringResource(R.string.st_avatar_pick), {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                })
                ZTextButton(stringResource(R.string.st_avatar_camera), startCamera)
            }
            Text(state.login, color = ZvonilkaTheme.colors.onSurfaceVariant)
            FormField(stringResource(R.string.st_nickname), state.nickname, onNickname, state.nicknameError)
            ZButton(stringResource(R.string.st_save), save, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), enabled = !state.saving)
            if (state.saved) Text(stringResource(R.string.st_saved), color = ZvonilkaTheme.colors.success)
        }
    }
    ProblemDialog(state.problem, vm::problemShown)
}
