package dev.syvanex.zvonilka.feature.onboarding

import android.Manifest
import android.content.Context
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import dev.syvanex.zvonilka.core.ui.image.rememberAvatarPainter
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.core.ui.nav.Routes
import java.io.FileNotFoundException
import kotlinx.coroutines.launch

/**
 * The onboarding sub-graph. Only un-authed screens are here; the Login prefill travels to the vm
 * through a SavedStateHandle key ([KEY_LOGIN]).
 */
fun NavGraphBuilder.onboardingGraph(nav: NavController, deps: OnboardingDeps) {
    val auth = deps.client.auth

    composable<Routes.Welcome> {
        WelcomeScreen(
            onCreate = { nav.navigate(Routes.InvitePaste()) },
            onSignIn = { nav.navigate(Routes.Login) },
        )
    }

    composable<Routes.InvitePaste> { back ->
        val r: Routes.InvitePaste = back.toRoute()
        val vm: InviteViewModel = viewModel {
            InviteViewModel(auth, deps.config, r.invite)
        }
        val state by vm.state.collectAsStateWithLifecycle()
        val context = LocalContext.current

        // Keyed on the token, so navigation fires once per new token and not on every state
        // change.
        LaunchedEffect(state.token) {
            state.token?.let { token ->
                vm.consumed()
                nav.navigate(Routes.Register(token))
            }
        }

        InviteScreen(
            state = state,
            onInviteChange = vm::onText,
            onPaste = { clipboardText(context)?.let { vm.onText(it) } },
            onSubmit = vm::submit,
            onBack = { nav.popBackStack() },
        )
    }

    composable<Routes.Register> { back ->
        val args: Routes.Register = back.toRoute()
        val vm: RegisterViewModel = viewModel {
            RegisterViewModel(auth, deps.client.directory, args.invite)
        }
        val state by vm.state.collectAsStateWithLifecycle()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        val picker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            uri?.let { picked ->
                scope.launch {
                    // Preparation runs in the composition scope; the host's preparer moves it off
                    // the main thread.
                    vm.onAvatar(deps.prepareAvatar(context, picked))
                }
            }
        }

        LaunchedEffect(state.finished) {
            if (state.finished) enter(nav, Routes.CallsSetup(fromSettings = false))
        }

        RegisterScreen(
            state = state,
            avatar = rememberAvatarPainter(state.avatar),
            onLoginChange = vm::onLogin,
            onPasswordChange = vm::onPassword,
            onRepeatChange = vm::onRepeat,
            onNicknameChange = vm::onNickname,
            onPickAvatar = {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onSubmit = vm::submit,
            onBack = { nav.popBackStack() },
        )
    }

    composable<Routes.Login> { back ->
        // The prefill is handed over through this entry's SavedStateHandle.
        val handle = back.savedStateHandle
        // An absent key gives an empty prefill. The value is read once, when the view model is
        // first created, so a later write to the handle does not reach an existing view model.
        val prefill = handle.get<String>(KEY_LOGIN).orEmpty()
        val vm: LoginViewModel = viewModel { LoginViewModel(auth, deps.clock, prefill) }
        val s by vm.state.collectAsStateWithLifecycle()

        // Keyed on next. Null stays on this screen; both targets clear the stack.
        LaunchedEffect(s.next) {
            when (s.next) {
                null -> Unit
                LoginNext.CHATS -> enter(nav, Routes.Chats)
                LoginNext.RESTORE_CHOICE -> enter(nav, Routes.RestoreChoice)
            }
        }

        LoginScreen(
            state = s,
            onLoginChange = vm::onLogin,
            onPasswordChange = vm::onPassword,
            onSubmit = vm::submit,
            onBack = { nav.popBackStack() },
        )
    }

    composable<Routes.NewPassword> { back ->
        val r: Routes.NewPassword = back.toRoute()
        val vm: ResetPasswordViewModel = viewModel {
            ResetPasswordViewModel(auth, r.resetToken)
        }
        val s by vm.state.collectAsStateWithLifecycle()

        LaunchedEffect(s.savedLogin) {
            s.savedLogin?.let { login ->
                // Pop back to Login and hand it the fresh login as the prefill.
                if (nav.popBackStack()) {
                    nav.currentBackStackEntry?.savedStateHandle?.set(KEY_LOGIN, login)
                } else {
                    // With nothing below this screen to pop to, clear the stack and start again at
                    // Welcome.
                    enter(nav, Routes.Welcome)
                }
            }
        }

        ResetPasswordScreen(
            state = s,
            onPasswordChange = vm::onPassword,
            onRepeatChange = vm::onRepeat,
            onSubmit = vm::submit,
            onBack = { if (!nav.popBackStack()) enter(nav, Routes.Welcome) },
        )
    }

    composable<Routes.RestoreChoice> {
        // A local in-flight flag, error and success flag for the "start fresh" action.
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<UiText?>(null) }
        val fresh = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        LaunchedEffect(fresh.value) {
            if (fresh.value) enter(nav, Routes.Chats)
        }

        RestoreChoiceScreen(
            busy = busy.value,
            onBrowse = { nav.navigate(Routes.Restore) },
            onStartFresh = {
                busy.value = true
                error.value = null
                scope.launch {
                    // New keys replace the lost ones; busy stays true on success because the
                    // screen is left.
                    when (val r = auth.startFresh()) {
                        is Outcome.Ok -> fresh.value = true
                        is Outcome.Err -> {
                            busy.value = false
                            error.value = r.error.generalText()
                        }
                    }
                }
            },
            error = error.value,
        )
    }

    composable<Routes.Restore> {
        // Restore from a backup file the user picks through the system document picker.
        val vm: RestoreViewModel = viewModel { RestoreViewModel(backup = deps.client.backup) }
        val s by vm.state.collectAsStateWithLifecycle()
        val context = LocalContext.current

        val picker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            uri?.let {
                val meta = describe(context, it)
                // Name and size are taken before the stream. The stream is opened lazily by the
                // view model, and a null stream from the resolver is turned into
                // FileNotFoundException.
                vm.onFilePicked(meta.first, meta.second) {
                    context.contentResolver.openInputStream(it)
                        ?: throw FileNotFoundException(it.toString())
                }
            }
        }

        // Open the picker once on arrival, so the user doesn't have to tap for it.
        val autoStarted = rememberSaveable { mutableStateOf(false) }
        // Keyed on Unit, this runs once per composition entry. The saveable flag keeps the picker
        // from opening again after a configuration change or process recreation. The picker opens
        // only while no file has been picked.
        LaunchedEffect(Unit) {
            if (!autoStarted.value && s.file == null) {
                // The flag is set before launch, so a recomposition while the picker is open
                // cannot launch it a second time.
                autoStarted.value = true
                picker.launch(arrayOf("*/*"))
            }
        }

        LaunchedEffect(s.done) {
            if (s.done) enter(nav, Routes.Chats)
        }

        RestoreScreen(
            state = s,
            onPick = { picker.launch(arrayOf("*/*")) },
            onPasswordChange = vm::onPassword,
            onSubmit = vm::restore,
            onBack = { nav.popBackStack() },
        )
    }

    composable<Routes.CallsSetup> { back ->
        val r: Routes.CallsSetup = back.toRoute()
        val ctx = LocalContext.current
        val app = ctx.applicationContext
        val vm: CallsSetupViewModel = viewModel {
            CallsSetupViewModel(push = deps.client.push, check = { EnergyStatus.check(app, it) })
        }
        val s by vm.state.collectAsStateWithLifecycle()

        // Refresh the rows every time this surface returns to RESUMED, i.e. coming back from an OS
        // settings deep-link or from the runtime notification prompt.
        LifecycleResumeEffect(vm) {
            // Runs on every resume, so the rows reflect a grant made in OS settings or the
            // permission dialog.
            vm.refresh()
            // Nothing needs undoing on pause.
            onPauseOrDispose { }
        }

        // Notifications is the one Android-13 runtime grant on this screen; everything else is an OS
        // Settings deep-link. Request the grant, and if it is refused, open the settings page instead.
        val notifications = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (!granted) EnergyStatus.open(app, EnergyItem.NOTIFICATIONS)
            // Refresh runs whether the grant was given or refused.
            vm.refresh()
        }

        CallsSetupScreen(
            state = s,
            onItem = { item ->
                val needsRuntime = item == EnergyItem.NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                if (needsRuntime) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                else EnergyStatus.open(app, item)
            },
            onFallback = vm::setFallback,
            onBack = { if (r.fromSettings) nav.popBackStack() else enter(nav, Routes.Chats) },
            onDone = { if (r.fromSettings) nav.popBackStack() else enter(nav, Routes.Chats) },
        )
    }
}

/** Best-effort (display name, byte size) for a picked URI via OpenableColumns. */
private fun describe(context: Context, uri: Uri): Pair<String, Long?> {
    var name: String? = null
    var size: Long? = null
    // A failing provider query leaves both values null, so picking a file never crashes here.
    runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null,
        )?.use { c ->
            if (c.moveToFirst()) {
                // Column indices follow the projection order: 0 is DISPLAY_NAME and 1 is SIZE.
                name = c.getString(0)
                size = if (!c.isNull(1)) c.getLong(1) else null
            }
        }
    }
    // The name falls back first to the URI's last path segment and then to "backup". The size
    // stays null when the provider does not report it.
    return (name ?: uri.lastPathSegment ?: "backup") to size
}

/** The current clipboard's first-item text, or null. */
private fun clipboardText(context: Context): String? {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    val clip = cm.primaryClip ?: return null
    // A clip with no items gives null, just as a missing clip does.
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(context)?.toString()
}

/** SavedStateHandle key carrying the Login prefill from NewPassword back to Login. */
private const val KEY_LOGIN = "onb_prefill_login"

/** Navigate to [route], clearing the whole back stack of the current graph (root included). */
private fun enter(nav: NavController, route: Any) {
    // popUpTo the graph id with inclusive = true leaves only the new route on the stack, so Back
    // from it leaves the graph and does not return to onboarding.
    nav.navigate(route) { popUpTo(nav.graph.id) { inclusive = true } }
}
