/*
 * Renders each onboarding screen inside ZvonilkaTheme under @ThemePreviews. Each screen gets a
 * fixed state object and empty lambdas, so it can be viewed without a view model. The states pick
 * edge cases: validation errors, a login lock, a password repeat that differs, restore progress
 * and a backup from another account. The calls setup preview uses one report computed at file
 * load.
 */
package dev.syvanex.zvonilka.feature.onboarding

import android.os.Build
import androidx.compose.runtime.Composable
import dev.syvanex.zvonilka.core.ui.components.ThemePreviews
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.FormField

/**
 * Built once at file load through the real EnergyStatus.evaluate, so the calls setup preview shows a
 * computed report rather than hand-written values.
 */
private val sampleReport = EnergyStatus.evaluate(
    EnergyProbe(Build.VERSION_CODES.UPSIDE_DOWN_CAKE, true, false, true, false, "Xiaomi", "Xiaomi", false, true, false),
)

@ThemePreviews
@Composable
private fun WelcomePreview() = ZvonilkaTheme { WelcomeScreen(onCreate = {}, onSignIn = {}) }

@ThemePreviews
@Composable
private fun InviteErrorPreview() = ZvonilkaTheme {
    // Empty lambdas fill the four callback parameters by position. The invite error comes from a
    // string resource, while the text holds a sample link.
    InviteScreen(
        InviteState(text = "invite.example/i/7Kq2xR9m", error = UiText.Res(R.string.onb_invite_invalid)),
        {}, {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun RegisterErrorsPreview() = ZvonilkaTheme {
    // A one-character login is paired with error messages for each field, keyed by FormField. null
    // fills the parameter after the state, and eight empty lambdas fill the callbacks.
    RegisterScreen(
        RegisterState(
            login = "a",
            errors = mapOf(
                FormField.LOGIN to UiText.Plain("Минимум 3 символа"),
                FormField.PASSWORD to UiText.Plain("Минимум 8 символов"),
            ),
        ),
        null, {}, {}, {}, {}, {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun LoginLockedPreview() = ZvonilkaTheme {
    LoginScreen(LoginState(login = "sasha", lockMinutesLeft = 3), {}, {}, {}, {})
}

@ThemePreviews
@Composable
private fun LoginInvalidPreview() = ZvonilkaTheme {
    // The credentials message sits under the password field only.
    LoginScreen(LoginState(login = "sasha", password = "password1", invalidCredentials = true), {}, {}, {}, {})
}

@ThemePreviews
@Composable
private fun ResetPasswordPreview() = ZvonilkaTheme { ResetPasswordScreen(ResetState(password = "password1", repeat = "pass"), {}, {}, {}, {}) }

@ThemePreviews
@Composable
private fun CallsSetupPreview() = ZvonilkaTheme { CallsSetupScreen(CallsSetupState(sampleReport, false), {}, {}, {}, {}) }

@ThemePreviews
@Composable
private fun RestoreProgressPreview() = ZvonilkaTheme {
    RestoreScreen(
        RestoreState(file = BackupFile("zvonilka-backup.zvb", 4_200_000L), progress = RestoreProgress(9, 42)),
        {}, {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun RestoreOtherAccountPreview() = ZvonilkaTheme {
    // Uses the same file name as the progress preview but a null size, with otherAccount set.
    RestoreScreen(RestoreState(file = BackupFile("zvonilka-backup.zvb", null), otherAccount = true), {}, {}, {}, {})
}

@ThemePreviews
@Composable
private fun RestoreChoicePreview() = ZvonilkaTheme { RestoreChoiceScreen(busy = false, onBrowse = {}, onStartFresh = {}) }
