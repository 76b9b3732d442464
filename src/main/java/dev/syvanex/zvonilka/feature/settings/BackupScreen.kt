package dev.syvanex.zvonilka.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.format.fileSizeText
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.platform.DocumentBackupTarget
import dev.syvanex.zvonilka.feature.settings.vm.BackupPhase
import dev.syvanex.zvonilka.feature.settings.vm.BackupViewModel

/** Full encrypted backup: password twice, media switch, then a document the user picks. */
@Composable
fun BackupScreen(deps: SettingsDeps, onBack: () -> Unit) {
    val vm: BackupViewModel = viewModel { BackupViewModel(deps.client, deps.estimateMediaBytes) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(BackupViewModel.MIME)) { uri ->
        if (uri != null) vm.start(DocumentBackupTarget(context.applicationContext, uri, vm.suggestedFileName))
    }
    val onIncludeMedia = remember(vm) { BackupScreenIncludeMediaSetter(vm) }
    val onPassword = remember(vm) { BackupScreenPasswordSetter(vm) }
    val onRepeat = remember(vm) { BackupScreenRepeatSetter(vm) }
    val cancel = remember(vm) { BackupScreenCancel(vm) }
    SettingsPage(title = stringResource(R.string.st_backup), onBack = onBack) {
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (val phase = state.phase) {
                BackupPhase.Form -> {
                    Text(stringResource(R.string.st_backup_hint), Modifier.padding(horizontal = 16.dp), color = ZvonilkaTheme.colors.onSurfaceVariant)
                    SwitchRow(stringResource(R.string.st_backup_media), state.includeMedia, onIncludeMedia)
                    state.mediaBytes?.let {
                        Text(stringResource(R.string.st_backup_media_size, fileSizeText(it)), Modifier.padding(horizontal = 16.dp), style = ZvonilkaTheme.type.caption)
                    }
                    FormField(stringResource(R.string.st_backup_password), state.password, onPassword, state.passwordError, password = true)
                    FormField(stringResource(R.string.st_repeat_password), state.repeat, onRepeat, state.repeatError, password = true)
                    Column(Modifier.padding(16.dp)) {
                        FooterButton(stringResource(R.string.st_backup_create), { if (vm.validate()) create.launch(vm.suggestedFileName) })
                    }
                }
                is BackupPhase.Saving -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.st_backup_saving, phase.fileName, phase.percent))
                    ZProgressBar(phase.percent / 100f)
                    Text(fileSizeText(phase.writtenBytes), style = ZvonilkaTheme.type.caption)
                    ZTextButton(stringResource(R.string.st_cancel), cancel)
                }
                is BackupPhase.Done -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.st_backup_done, phase.fileName, fileSizeText(phase.sizeBytes)))
                    FooterButton(stringResource(R.string.st_ok), onBack)
                }
                is BackupPhase.Failed -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(problemText(phase.problem), color = ZvonilkaTheme.colors.error)
                    FooterButton(stringResource(R.string.st_ok), vm::dismissFailure)
                }
            }
        }
    }
}
