package dev.syvanex.zvonilka.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.vm.ChangePasswordViewModel

/** Old password, new password twice, save. */
@Composable
fun ChangePasswordScreen(deps: SettingsDeps, onBack: () -> Unit) {
    val vm: ChangePasswordViewModel = viewModel { ChangePasswordViewModel(deps.client) }
    val state by vm.state.collectAsStateWithLifecycle()
    val onOld = remember(vm) { ChangePasswordScreenOldHandler(vm) }
    val onNew = remember(vm) { ChangePasswordScreenNewHandler(vm) }
    val onRepeat = remember(vm) { ChangePasswordScreenRepeatHandler(vm) }
    val save = remember(vm) { ChangePasswordScreenSave(vm) }
    SettingsPage(title = stringResource(R.string.st_change_password), onBack = onBack) {
        Column(Modifier.padding(vertical = 8.dp)) {
            FormField(
                stringResource(R.string.st_old_password), state.old, onOld,
                if (state.oldWrong) stringResource(R.string.st_old_wrong) else null, password = true,
            )
            FormField(stringResource(R.string.st_new_password), state.new, onNew, state.newError, password = true)
            FormField(stringResource(R.string.st_repeat_password), state.repeat, onRepeat, state.repeatError, password = true)
            Column(Modifier.padding(16.dp)) {
                FooterButton(stringResource(R.string.st_save), save, enabled = !state.saving)
                if (state.done) Text(stringResource(R.string.st_password_changed), color = ZvonilkaTheme.colors.success)
                state.problem?.let { Text(problemText(it), color = ZvonilkaTheme.colors.error) }
            }
        }
    }
}
