package dev.syvanex.zvonilka.feature.onboarding

import androidx.compose.runtime.Composable
import dev.syvanex.zvonilka.core.ui.components.ThemePreviews
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.FormField

/**
 * Built once at file load through the real EnergyStatus.evaluate, so the wizard preview shows a
 * computed report rather than hand-written values.
 */
private val sampleReport = EnergyStatus.evaluate(
    EnergyProbe(34, true, false, true, false, "Xiaomi", null, false, true, false),
)

@ThemePreviews
@Composable
private fun S1() = ZvonilkaTheme { WelcomeScreen(server = "ws://192.168.1.30:8080", settingsOpen = true, onStepChange = {}) }

@ThemePreviews
@Composable
private fun S2Error() = ZvonilkaTheme {
    ServerSetupScreen(
        ServerSetupState(endpoint = "ws://bad", banner = "Не удалось подключиться", connecting = false),
        {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun S3Errors() = ZvonilkaTheme {
    RegisterScreen(
        RegisterState(
            login = "a",
            errors = mapOf(
                FormField.LOGIN to UiText.Plain("Минимум 3 символа"),
                FormField.PASSWORD to UiText.Plain("Минимум 8 символов"),
            ),
        ),
        {}, {}, {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun S4Locked() = ZvonilkaTheme {
    // Login errors are plain strings keyed by field, unlike RegisterState, which wraps them in
    // UiText.
    LoginScreen(LoginState(errors = mapOf(FormField.LOGIN to "Аккаунт временно заблокирован")), {}, {}, {}, {})
}

@ThemePreviews
@Composable
private fun S4Invalid() = ZvonilkaTheme {
    // The credentials message sits under PASSWORD only, so the login field renders without an
    // error here.
    LoginScreen(LoginState(errors = mapOf(FormField.PASSWORD to "Неверный логин или пароль")), {}, {}, {}, {})
}

@ThemePreviews
@Composable
private fun S5() = ZvonilkaTheme { PinSetupScreen(pin = "1234", confirm = "12") }

@ThemePreviews
@Composable
private fun S6() = ZvonilkaTheme { EnergyWizardScreen(screen = WizardScreen.READY, report = sampleReport, onNext = {}) }

@ThemePreviews
@Composable
private fun S7Progress() = ZvonilkaTheme {
    RestoreScreen(
        RestoreState(current = SyncState(Phase.PROGRESS, page = 9, pagesTotal = 42, dialogs = 128), dialogsTotal = 128),
        {}, {}, {},
    )
}

@ThemePreviews
@Composable
private fun S7OtherAccount() = ZvonilkaTheme {
    RestoreScreen(RestoreState(otherAccount = true), {}, {}, {})
}

@ThemePreviews
@Composable
private fun S8() = ZvonilkaTheme { FinalScreen(SyncState(Phase.DONE)) {} }
