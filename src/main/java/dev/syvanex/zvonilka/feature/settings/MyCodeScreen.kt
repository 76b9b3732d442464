package dev.syvanex.zvonilka.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.vm.MyCodeViewModel

/** This device's key code, to compare with a contact out of band. */
@Composable
fun MyCodeScreen(deps: SettingsDeps, onBack: () -> Unit) {
    val vm: MyCodeViewModel = viewModel { MyCodeViewModel(deps.client) }
    val state by vm.state.collectAsStateWithLifecycle()
    SettingsPage(title = stringResource(R.string.st_my_code), onBack = onBack) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.st_my_code_hint), color = ZvonilkaTheme.colors.onSurfaceVariant)
            val code = state.code
            val problem = state.problem
            when {
                code != null -> SelectionContainer {
                    Text(code, fontFamily = FontFamily.Monospace, fontSize = 20.sp, color = ZvonilkaTheme.colors.onSurface)
                }
                problem != null -> Text(problemText(problem), color = ZvonilkaTheme.colors.error)
                else -> CircularProgressIndicator()
            }
        }
    }
}
