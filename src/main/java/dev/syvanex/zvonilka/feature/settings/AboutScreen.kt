package dev.syvanex.zvonilka.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.syvanex.zvonilka.core.ui.components.LogoTile
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.format.fileSizeText
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.platform.SystemApkInstaller
import dev.syvanex.zvonilka.feature.settings.vm.UpdatePhase
import dev.syvanex.zvonilka.feature.settings.vm.UpdateViewModel
import java.io.File

/** About the app with the update card; [updateOnly] shows just the card (opened from the update banner). */
@Composable
fun AboutScreen(deps: SettingsDeps, onBack: () -> Unit, updateOnly: Boolean) {
    // The application context is used because the view model built from it outlives this screen's
    // activity.
    val context = LocalContext.current.applicationContext
    val vm: UpdateViewModel = viewModel {
        // Downloaded packages go into cacheDir/updates.
        UpdateViewModel(deps.client, File(context.cacheDir, "updates"), SystemApkInstaller(context))
    }
    val phase by vm.phase.collectAsStateWithLifecycle()
    // Remembered per view model so the same callback instance is passed on every recomposition.
    val check = remember(vm) { AboutScreenUpdateCheck(vm) }
    // When opened from the banner, openAvailable runs once for this view model instead of waiting
    // for a tap.
    if (updateOnly) LaunchedEffect(vm) { vm.openAvailable() }
    SettingsPage(title = stringResource(if (updateOnly) R.string.st_update else R.string.st_about), onBack = onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!updateOnly) {
                LogoTile(72.dp)
                Text(stringResource(R.string.app_name), style = ZvonilkaTheme.type.screenTitle, color = ZvonilkaTheme.colors.onSurface)
                ShowVersion(deps.appVersion.name, label = stringResource(R.string.st_version))
                deps.appVersion.buildDateMs?.let {
                    Text(stringResource(R.string.st_build_date, dateTimeText(it, DateStyle.FULL_DATE)), style = ZvonilkaTheme.type.caption)
                }
            }
            UpdateCard(phase, vm, check)
        }
    }
}

@Composable
private fun UpdateCard(phase: UpdatePhase, vm: UpdateViewModel, check: () -> Unit) {
    when (phase) {
        UpdatePhase.Idle -> ZButton(stringResource(R.string.st_update_check), check)
        UpdatePhase.Checking -> {
            Text(stringResource(R.string.st_update_checking))
            CircularProgressIndicator()
        }
        UpdatePhase.UpToDate -> {
            Text(stringResource(R.string.st_update_none))
            ZTextButton(stringResource(R.string.st_update_check), check)
        }
        is UpdatePhase.Available -> {
            Text(stringResource(R.string.st_update_available, phase.release.versionName), style = ZvonilkaTheme.type.chatTitle)
            // Release notes are shown only when not blank.
            if (phase.release.notes.isNotBlank()) Text(phase.release.notes)
            Text(fileSizeText(phase.release.sizeBytes), style = ZvonilkaTheme.type.caption)
            ZButton(stringResource(R.string.st_update_download), vm::download)
        }
        is UpdatePhase.Downloading -> {
            Text(stringResource(R.string.st_update_downloading, phase.release.versionName))
            // The fraction is done over total: 5 MB of 20 MB gives 0.25. A total of 0 or less
            // shows an empty bar instead of dividing by it.
            ZProgressBar(if (phase.totalBytes > 0) phase.doneBytes.toFloat() / phase.totalBytes else 0f)
            ZTextButton(stringResource(R.string.st_cancel), vm::cancel)
        }
        is UpdatePhase.Ready -> {
            Text(stringResource(R.string.st_update_ready, phase.release.versionName))
            ZButton(stringResource(R.string.st_update_install), vm::install)
        }
        is UpdatePhase.Failed -> {
            Text(problemText(phase.problem), color = ZvonilkaTheme.colors.error)
            // Retry downloads again when the failure carries a release; otherwise it runs the
            // update check again.
            ZButton(stringResource(R.string.st_retry), if (phase.release != null) vm::download else check)
            ZTextButton(stringResource(R.string.st_close), vm::dismiss)
        }
    }
}
