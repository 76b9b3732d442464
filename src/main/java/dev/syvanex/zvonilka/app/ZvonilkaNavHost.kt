/*
 * Hosts the app's navigation and shows it only once the client is ready, with a blank surface
 * until then. A keystore dialog can appear even before readiness. Once ready, it builds one
 * dependency bundle per feature and picks the start screen from the restored session. It then
 * hands those bundles to the feature graphs and keeps incoming intents and back-stack changes
 * flowing to their collectors. Dialogs for a revoked session, lost secrets and the camera-or-file
 * choice are drawn on top, driven by small local flags. Some feature callbacks set those flags,
 * for example the chat id that opens the media-source dialog.
 */
package dev.syvanex.zvonilka.app

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.feature.calls.ui.OngoingCallBar
import dev.syvanex.zvonilka.feature.calls.ui.callsGraph
import dev.syvanex.zvonilka.feature.chats.ChatsDeps
import dev.syvanex.zvonilka.feature.chats.chatsGraph
import dev.syvanex.zvonilka.core.ui.components.MediaMetaPill
import dev.syvanex.zvonilka.feature.media.MediaBubbleContent
import dev.syvanex.zvonilka.feature.media.MediaDeps
import dev.syvanex.zvonilka.feature.media.mediaGraph
import dev.syvanex.zvonilka.feature.media.openMediaCamera
import dev.syvanex.zvonilka.feature.onboarding.EnergyStatus
import dev.syvanex.zvonilka.feature.onboarding.OnboardingDeps
import dev.syvanex.zvonilka.feature.onboarding.onboardingGraph
import dev.syvanex.zvonilka.feature.settings.AppVersion
import dev.syvanex.zvonilka.feature.settings.DeliveryStatus
import dev.syvanex.zvonilka.feature.settings.SettingsDeps
import dev.syvanex.zvonilka.feature.settings.platform.AvatarImages
import dev.syvanex.zvonilka.feature.settings.settingsGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root navigation host; shows a blank surface until the client is ready.
 */
@Composable
fun ZvonilkaNavHost(
    container: AppContainer,
    intents: MutableStateFlow<Intent?>,
    nav: NavHostController = rememberNavController(),
) {
    val client = container.client
    // Keystore unavailability is explained in a dialog, checked before the readiness wait.
    val keystoreDown by container.keystoreUnavailable.collectAsStateWithLifecycle()
    // The empty onDismissRequest means a tap outside or Back does not close this dialog. It stays
    // until the keystoreUnavailable flow emits false; the retry button is the only action offered.
    // Because it comes before the readiness check, it can sit over the blank surface.
    if (keystoreDown) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = RetryKeystoreNow(container),
                ) { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.all_retry)) }
            },
            title = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.keystore_needed_title)) },
            text = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.keystore_needed_message)) },
        )
    }

    // The producer coroutine starts with false and flips to true once awaitReady returns. The
    // value never goes back to false, so the host waits for readiness at most once per
    // composition.
    val ready by produceState(initialValue = false) {
        container.client.awaitReady()
        value = true
    }
    // The early return keeps everything below out of composition until the client is ready. That
    // covers the remembered dependency bundles, the start route and the effects, so none of them
    // touch the client before then.
    if (!ready) {
        Surface(Modifier.fillMaxSize()) {}
        return
    }

    // Tied to the host rather than to the revoked-session dialog, so confirmRevokedSession keeps
    // running after that dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Chat whose camera-or-file choice is open, if any.
    var cameraFor by remember { mutableStateOf<String?>(null) }

    // Popping up to the graph id inclusively empties the whole back stack. Back from the welcome
    // screen therefore cannot return to screens that needed a session.
    val toWelcome: () -> Unit = {
        nav.navigate(Routes.Welcome) {
            popUpTo(nav.graph.id) { inclusive = true }
        }
    }
    // These remember blocks have no keys, so each bundle is built once per host composition. Its
    // lambdas keep the nav and container values seen at that moment.
    val onboarding =
        remember {
            OnboardingDeps(
                client = client,
                config = container.config,
                prepareAvatar = OnboardingAvatarPreparer,
            )
        }

    val chats =
        remember {
            ChatsDeps(
                client = client,
                versionName = BuildConfig.VERSION_NAME,
                // The camera choice opens the camera-or-file dialog; otherwise the chat goes straight to the preview.
                onOpenCamera = { chatId, camera ->
                    if (camera) {
                        // Only the raw id string is kept. A non-null value makes the media-source
                        // dialog at the end of this function appear.
                        cameraFor = chatId.value
                    } else {
                        nav.navigate(Routes.MediaPreview(chatId.value))
                    }
                },
                onOpenMedia = { nav.navigate(Routes.MediaViewer(it)) },
                onStartCall = { userId, video -> container.calls.startOutgoing(userId, video) },
                prepareAvatar = ChatsAvatarPreparer,
                onOpenUpdateCard = { nav.navigate(Routes.Update) },
                // The active-call bar shown above the chat list.
                activeCallBar = {
                    OngoingCallBar(
                        controller = container.calls,
                    )
                },
                showVersion = { _, modifier, label ->
                    dev.syvanex.zvonilka.feature.settings.ShowVersion(
                        versionName = BuildConfig.VERSION_NAME,
                        modifier = modifier,
                        label = label,
                    )
                },
                // Media bubbles come from the media feature, which also applies the auto-download policy.
                mediaBubble = { a ->
                    MediaBubbleContent(a.media, a.state, a.onOpen, a.onDownload, a.onCancel, meta = { MediaMetaPill(a.time, status = a.status) })
                },
            )
        }
    // The shared item is wrapped in a one-element list, which is the shape the forward route
    // takes.
    val media =
        remember {
            MediaDeps(
                client = client,
                onShare = { nav.navigate(Routes.Forward(listOf(it))) },
            )
        }
    // Delivery problems are recomputed only when the fallback switch changes.
    val settings =
        remember {
            SettingsDeps(
                client = client,
                appVersion = AppVersion(name = BuildConfig.VERSION_NAME, code = BuildConfig.VERSION_CODE),
                energyReport = {
                    val context = LocalContext.current
                    val fallback by client.push.fallbackEnabled.collectAsState()
                    remember(fallback) {
                        // Only the problems list from the energy check is passed on to settings.
                        DeliveryStatus(EnergyStatus.check(context, fallback).problems)
                    }
                },
                onLoggedOut = toWelcome,
                // Computed off the main thread.
                estimateMediaBytes = { withContext(Dispatchers.IO) { loadMediaBytes(container) } },
            )
        }

    // Start destination from the restored session: welcome when logged out, the restore choice when a
    // restore is pending, otherwise chats.
    val start =
        remember {
            // This runs once, from the current value of each flow. Later session changes do not
            // alter the start route; they are handled by toWelcome and the dialogs below. The
            // logged-out test comes first, so needsRestore is read only for a logged-in session.
            when {
                client.session.value !is SessionState.LoggedIn -> Routes.Welcome
                client.auth.needsRestore.value -> Routes.RestoreChoice
                else -> Routes.Chats
            }
        }
    // Every graph gets the same controller, so routes declared in one feature can be navigated to
    // from another.
    NavHost(
        navController = nav,
        startDestination = start,
        builder = {
            onboardingGraph(nav, onboarding)
            chatsGraph(nav, chats)
            mediaGraph(nav, media)
            callsGraph(nav, container.callsDeps)
            settingsGraph(nav, settings)
        },
    )

    // Incoming intents are handled for the lifetime of the host.
    LaunchedEffect(Unit) {
        // The Unit key starts this collection once and cancels it only when the host leaves
        // composition. The collector receives the flow itself as well as each emitted intent.
        intents.collect(IntentCollector(intents, container, nav))
    }
    // Every change of the current back-stack entry goes to this collector for as long as the host
    // is composed.
    LaunchedEffect(Unit) { nav.currentBackStackEntryFlow.collect(ChatVisibilityCollector(container)) }

    val session by client.session.collectAsStateWithLifecycle()
    // Hides the revoked dialog after confirmation until the session leaves the Revoked state.
    var revokedSeen by remember { mutableStateOf(false) }
    // Resetting on any non-revoked state lets a later revocation show the dialog again. For
    // example: Revoked, confirm, LoggedOut resets the flag to false, then a new Revoked shows the
    // dialog once more.
    LaunchedEffect(session) { if (session !is SessionState.Revoked) revokedSeen = false }
    (session as? SessionState.Revoked)?.takeIf { !revokedSeen }?.let { revoked ->
        dev.syvanex.zvonilka.feature.settings.SessionRevokedDialog(
            reason = revoked.reason,
            onConfirm = {
                revokedSeen = true
                scope.launch {
                    // revokedSeen is set before launching, so the dialog closes at once and cannot
                    // start a second confirmRevokedSession while the first is still running.
                    confirmRevokedSession(revoked, toWelcome, client, nav)
                }
            },
        )
    }

    // Secrets lost while logged out: explain it and send the user to log in.
    val secretsLost by container.secretsLost.collectAsStateWithLifecycle(false)
    // Unlike revokedSeen, nothing resets this flag, so the dialog appears at most once while the
    // host stays composed.
    var secretsLostSeen by remember { mutableStateOf(false) }
    // Clear the secrets-lost flag once logged in.
    LaunchedEffect(session) { if (session is SessionState.LoggedIn) container.clearSecretsLost() }
    // All three conditions must hold. If secretsLost is true but the user has already logged in,
    // the dialog stays hidden, and the effect above clears the flag.
    if (secretsLost && !secretsLostSeen && session !is SessionState.LoggedIn) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        secretsLostSeen = true
                        nav.navigate(Routes.Login) { popUpTo(nav.graph.id) { inclusive = true } }
                    },
                ) { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.secrets_lost_cta)) }
            },
            title = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.secrets_lost_title)) },
            text = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.secrets_lost_message)) },
        )
    }

    // The confirm button passes false and the dismiss button passes true as openMediaCamera's
    // second argument. Each button clears cameraFor before navigating, so the dialog is gone when
    // the new screen opens.
    cameraFor?.let { chatId ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { cameraFor = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { cameraFor = null; nav.openMediaCamera(chatId, false) }) {
                    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.media_source_camera))
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { cameraFor = null; nav.openMediaCamera(chatId, true) }) {
                    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.media_source_file))
                }
            },
            title = { androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(R.string.action_give)) },
        )
    }
}

/** Prepares a picked avatar image on the IO dispatcher; a picture that can't be read throws. */
internal suspend fun prepareAvatar(
    context: android.content.Context,
    uri: android.net.Uri,
): java.io.File =
    withContext(Dispatchers.IO) {
        // A null result from AvatarImages.prepare becomes an IOException that names the uri, so
        // callers only need to handle the exception.
        AvatarImages.prepare(context, uri) ?: throw java.io.IOException("avatar: $uri")
    }
