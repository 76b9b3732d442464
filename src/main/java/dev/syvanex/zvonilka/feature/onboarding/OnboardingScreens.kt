/*
 * Draws the onboarding screens as stateless composables: each takes a state value and callbacks
 * and leaves all checks and navigation to the caller. Most screens are built on Page, which gives
 * a top bar over a padded, scrolling column. WelcomeScreen is instead a centred column, and
 * RestoreChoiceScreen passes no back action. Field errors are looked up in each state's errors map
 * by FormField. Most main buttons are disabled through a busy or can-submit flag, while the calls
 * setup's done button is always enabled.
 */
package dev.syvanex.zvonilka.feature.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import dev.syvanex.zvonilka.core.ui.components.Avatar
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.FormField
import java.text.DateFormat
import java.util.Date

/** Shared shell: a top bar (with a back arrow when [onBack] is given), then a scrolling column. */
@Composable
private fun Page(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The bottom padding sits outside the scroll, and only the inner column scrolls, so the top
    // bar stays in place.
    Column(Modifier.fillMaxSize().padding(bottom = 16.dp)) {
        ZTopBar(title = title, onBack = onBack)
        // Each screen's body runs in this ColumnScope, which puts 12dp between its children.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    error: UiText? = null,
    secret: Boolean = false,
) {
    // supportingText is null when there is no error, so no extra line is taken. isError follows
    // the same null check.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it.asString()) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ErrorText(text: UiText?) {
    // Draws nothing for null, so screens pass optional banners and errors straight through.
    if (text != null) Text(text.asString(), color = ZvonilkaTheme.colors.error)
}

@Composable
private fun Note(text: String) {
    Text(text, color = ZvonilkaTheme.colors.onSurfaceVariant)
}

@Composable
fun WelcomeScreen(onCreate: () -> Unit, onSignIn: () -> Unit) {
    // spacedBy with CenterVertically both spaces the children and centres the group on screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.onb_welcome_title), style = ZvonilkaTheme.type.screenTitle)
        Note(stringResource(R.string.onb_welcome_text))
        ZButton(stringResource(R.string.onb_welcome_create), onCreate, Modifier.fillMaxWidth())
        ZTextButton(stringResource(R.string.onb_welcome_sign_in), onSignIn)
    }
}

@Composable
fun InviteScreen(
    state: InviteState,
    onInviteChange: (String) -> Unit,
    onPaste: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) = Page(stringResource(R.string.onb_invite_title), onBack) {
    Note(stringResource(R.string.onb_invite_text))
    // state.error takes the optional error parameter of Field by position.
    Field(state.text, onInviteChange, stringResource(R.string.onb_invite_hint), state.error)
    // The paste button is not tied to busy; only the check button is disabled.
    ZTextButton(stringResource(R.string.onb_invite_paste), onPaste)
    ZButton(stringResource(R.string.onb_invite_check), onSubmit, Modifier.fillMaxWidth(), enabled = !state.busy)
}

@Composable
fun RegisterScreen(
    state: RegisterState,
    avatar: Painter?,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRepeatChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onPickAvatar: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) = Page(stringResource(R.string.onb_register_title), onBack) {
    // The inviter line appears only when the state carries an inviter nickname.
    state.inviterNickname?.let { Note(stringResource(R.string.onb_register_inviter, it)) }
    ErrorText(state.banner)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(name = state.nickname, id = state.login, size = 64.dp, avatar = avatar)
        ZTextButton(stringResource(R.string.onb_register_avatar), onPickAvatar)
    }
    // A missing FormField key yields null, which shows the field with no error.
    Field(state.login, onLoginChange, stringResource(R.string.onb_field_login), state.errors[FormField.LOGIN])
    Field(state.password, onPasswordChange, stringResource(R.string.onb_field_password), state.errors[FormField.PASSWORD], secret = true)
    Field(state.repeat, onRepeatChange, stringResource(R.string.onb_field_repeat), state.errors[FormField.PASSWORD_REPEAT], secret = true)
    Field(state.nickname, onNicknameChange, stringResource(R.string.onb_field_nickname), state.errors[FormField.NICKNAME])
    ZButton(stringResource(R.string.onb_register_submit), onSubmit, Modifier.fillMaxWidth(), enabled = !state.busy)
}

@Composable
fun LoginScreen(
    state: LoginState,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) = Page(stringResource(R.string.onb_login_title), onBack) {
    // The login field never shows an error; a credential failure is marked on the password field
    // below.
    Field(state.login, onLoginChange, stringResource(R.string.onb_field_login))
    Field(
        state.password, onPasswordChange, stringResource(R.string.onb_field_password),
        if (state.invalidCredentials) UiText.Res(R.string.onb_login_invalid) else null, secret = true,
    )
    // The lock message is resolved here with the minute count and then wrapped as Plain text for
    // ErrorText.
    state.lockMinutesLeft?.let { ErrorText(UiText.Plain(stringResource(R.string.onb_login_locked, it))) }
    ErrorText(state.banner)
    ZButton(stringResource(R.string.onb_login_submit), onSubmit, Modifier.fillMaxWidth(), enabled = state.canSubmit)
}

@Composable
fun ResetPasswordScreen(
    state: ResetState,
    onPasswordChange: (String) -> Unit,
    onRepeatChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) = Page(stringResource(R.string.onb_reset_title), onBack) {
    ErrorText(state.banner)
    Field(state.password, onPasswordChange, stringResource(R.string.onb_field_new_password), state.errors[FormField.NEW_PASSWORD], secret = true)
    Field(state.repeat, onRepeatChange, stringResource(R.string.onb_field_repeat), state.errors[FormField.PASSWORD_REPEAT], secret = true)
    // Besides busy, the button stays off once the state carries a savedLogin.
    ZButton(
        stringResource(R.string.onb_reset_submit), onSubmit, Modifier.fillMaxWidth(),
        enabled = !state.busy && state.savedLogin == null,
    )
}

@Composable
fun RestoreChoiceScreen(
    busy: Boolean,
    onBrowse: () -> Unit,
    onStartFresh: () -> Unit,
    error: UiText? = null,
) = Page(stringResource(R.string.onb_restore_choice_title), null) {
    Note(stringResource(R.string.onb_restore_choice_text))
    ErrorText(error)
    ZButton(stringResource(R.string.onb_restore_choice_restore), onBrowse, Modifier.fillMaxWidth(), enabled = !busy)
    // The fresh-start button is not disabled while busy; the check sits inside the lambda, so taps
    // do nothing.
    ZTextButton(stringResource(R.string.onb_restore_choice_fresh), { if (!busy) onStartFresh() }, danger = true)
}

@Composable
fun RestoreScreen(
    state: RestoreState,
    onPick: () -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) = Page(stringResource(R.string.onb_restore_title), onBack) {
    // The creation line appears only when createdAtMs is known. It is read as epoch milliseconds
    // and formatted with the device's default date and time style.
    state.file?.let { file ->
        Note(stringResource(R.string.onb_restore_file, file.name))
        file.createdAtMs?.let { Note(stringResource(R.string.onb_restore_created, DateFormat.getDateTimeInstance().format(Date(it)))) }
    }
    // Picking is ignored while a restore runs, though the button still looks active.
    ZTextButton(stringResource(R.string.onb_restore_pick), { if (!state.running) onPick() })
    // The other-account warning offers its own button that calls the same onBack as the top bar.
    if (state.otherAccount) {
        ErrorText(UiText.Res(R.string.onb_restore_other_account))
        ZTextButton(stringResource(R.string.onb_restore_back), onBack)
    }
    Field(state.password, onPasswordChange, stringResource(R.string.onb_restore_password), state.passwordError, secret = true)
    ErrorText(state.banner)
    // Without a percent the bar is indeterminate; a percent of 40 draws a bar at 0.4.
    state.progress?.let { p ->
        val percent = p.percent
        if (percent != null) {
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        Note(stringResource(R.string.onb_restore_running))
    }
    ZButton(stringResource(R.string.onb_restore_submit), onSubmit, Modifier.fillMaxWidth(), enabled = state.canRestore)
}

@Composable
fun CallsSetupScreen(
    state: CallsSetupState,
    onItem: (EnergyItem) -> Unit,
    onFallback: (Boolean) -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
) = Page(stringResource(R.string.onb_calls_title), onBack) {
    val report = state.report
    Note(stringResource(R.string.onb_calls_ready, report.readyCount, report.totalCount))
    // Only applicable items are listed. For the fallback item, the row and its switch both call
    // onFallback, the row passing the inverse of the current setting.
    report.applicable.forEach { item ->
        val ok = report[item] == EnergyItemState.OK
        Row(
            Modifier.fillMaxWidth().clickable {
                if (item == EnergyItem.FALLBACK) onFallback(!state.fallbackEnabled) else onItem(item)
            }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(itemLabel(item)))
                Text(
                    stringResource(if (ok) R.string.onb_energy_ok else R.string.onb_energy_needed),
                    color = if (ok) ZvonilkaTheme.colors.success else ZvonilkaTheme.colors.warning,
                )
            }
            // Only the fallback row has a switch; other rows just report OK or needed.
            if (item == EnergyItem.FALLBACK) Switch(checked = state.fallbackEnabled, onCheckedChange = onFallback)
        }
    }
    // The OEM note appears only when the report names one.
    report.oem?.let { Note(stringResource(R.string.onb_calls_oem, it.label)) }
    ZButton(stringResource(R.string.onb_calls_done), onDone, Modifier.fillMaxWidth())
}

/**
 * Used as an expression over the enum, this when must cover every entry, so a new EnergyItem will
 * not compile until it gets a label here.
 */
private fun itemLabel(item: EnergyItem): Int = when (item) {
    EnergyItem.NOTIFICATIONS -> R.string.onb_energy_notifications
    EnergyItem.FULL_SCREEN -> R.string.onb_energy_full_screen
    EnergyItem.BATTERY -> R.string.onb_energy_battery
    EnergyItem.AUTOSTART -> R.string.onb_energy_autostart
    EnergyItem.FALLBACK -> R.string.onb_energy_fallback
}
