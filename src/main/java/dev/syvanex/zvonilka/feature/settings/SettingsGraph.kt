/*
 * Connects the settings and admin screens to navigation and holds the small UI pieces those
 * screens share. settingsGraph maps each typed route to a screen. Every screen gets the same
 * SettingsDeps and one back callback. Routes that carry arguments read them from their back-stack
 * entry with toRoute. When the host supplies callbacks through deps, they take precedence over
 * local navigation. The dialog, page shell, progress bar, footer button and problem-message
 * helpers give the screens one consistent look and one set of error texts.
 */
package dev.syvanex.zvonilka.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MobileOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import dev.syvanex.zvonilka.core.ui.camera.CameraProblem
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZRadius
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.settings.vm.AdminTab
import dev.syvanex.zvonilka.feature.settings.vm.SettingsProblem
import dev.syvanex.zvonilka.protocol.RevokeReason

/**
 * Registers the settings and admin destinations on the host's nav graph; shared dependencies
 * come in through [SettingsDeps].
 */
fun NavGraphBuilder.settingsGraph(nav: NavController, deps: SettingsDeps) {
    // One lambda serves as the back action for every destination. The Boolean from popBackStack is
    // discarded because the expected type is () -> Unit.
    val back: () -> Unit = { nav.popBackStack() }
    // remember(nav) keeps the navigate lambda the same instance across recompositions while the
    // controller stays the same. SettingsScreen therefore does not receive a fresh callback on
    // every pass.
    composable<Routes.Settings> {
        SettingsScreen(
            deps = deps,
            onBack = back,
            onNavigate = remember(nav) { { route: Any -> nav.navigate(route) } },
            // Prefer the host's calls setup when wired; otherwise open the CallsSetup route.
            openCallsSetup =
                deps.openCallsSetup
                    ?: remember(nav) { { nav.navigate(Routes.CallsSetup(fromSettings = true)) } },
        )
    }
    composable<Routes.EditProfile> { ProfileScreen(deps = deps, onBack = back) }
    composable<Routes.Backup> { BackupScreen(deps = deps, onBack = back) }
    composable<Routes.ChangePassword> { ChangePasswordScreen(deps = deps, onBack = back) }
    composable<Routes.MySafetyNumber> { MyCodeScreen(deps = deps, onBack = back) }
    // About and Update render the same screen. Only updateOnly differs: false here and true for
    // the Update route.
    composable<Routes.About> { AboutScreen(deps = deps, onBack = back, updateOnly = false) }
    composable<Routes.Update> { AboutScreen(deps = deps, onBack = back, updateOnly = true) }
    // This is evaluated once, while the graph is being built, so it needs no remember. A
    // host-provided invite handler wins; otherwise the local Invite route is opened. Both admin
    // destinations share this one value.
    val openInvite = deps.openInvite ?: { nav.navigate(Routes.Invite) }
    // AdminUsers and AdminInvites differ only in the tab the admin screen opens on.
    composable<Routes.AdminUsers> {
        AdminScreen(
            deps = deps,
            startTab = AdminTab.USERS,
            onBack = back,
            onInvite = openInvite,
            onOpenUser = remember(nav) { { userId: String -> nav.navigate(Routes.AdminUser(userId)) } },
        )
    }
    composable<Routes.AdminInvites> {
        AdminScreen(
            deps = deps,
            startTab = AdminTab.INVITES,
            onBack = back,
            onInvite = openInvite,
            onOpenUser = remember(nav) { { userId: String -> nav.navigate(Routes.AdminUser(userId)) } },
        )
    }
    // The user id comes from the typed route arguments. The reset-link lambda is remembered on
    // both nav and userId, so a different user id produces a lambda that navigates for that user.
    composable<Routes.AdminUser> { entry ->
        val userId = entry.toRoute<Routes.AdminUser>().userId
        AdminUserScreen(
            deps = deps,
            userId = userId,
            onBack = back,
            onResetLink = remember(nav, userId) { { nav.navigate(Routes.AdminResetLink(userId)) } },
        )
    }
    // The user id is read from the route and handed straight to ResetLinkScreen. No further
    // callbacks are needed here beyond back.
    composable<Routes.AdminResetLink> { entry ->
        val route = entry.toRoute<Routes.AdminResetLink>()
        ResetLinkScreen(deps = deps, userId = route.userId, onBack = back)
    }
}

/**
 * "Session ended" modal. The title singles out replacement by another device; every other
 * reason shares one title with its own explanation. Confirming and dismissing both call
 * [onConfirm].
 */
@Composable
fun SessionRevokedDialog(reason: RevokeReason, onConfirm: () -> Unit) {
    ZDialog(
        icon = Icons.Rounded.MobileOff,
        iconTint = ZvonilkaTheme.colors.error,
        title =
            stringResource(
                if (reason == RevokeReason.REPLACED) R.string.st_revoked_title else R.string.st_revoked_other_title,
            ),
        text =
            stringResource(
                when (reason) {
                    // The when is used as an expression and has no else branch. A new RevokeReason
                    // value will not compile until it gets a text here. REPLACED is also the only
                    // reason that gets its own title above.
                    RevokeReason.REPLACED -> R.string.st_revoked_text
                    RevokeReason.PASSWORD_RESET -> R.string.st_revoked_reset_text
                    RevokeReason.BLOCKED -> R.string.st_revoked_blocked_text
                    RevokeReason.DELETED -> R.string.st_revoked_deleted_text
                },
            ),
        confirm = stringResource(R.string.st_ok),
        onConfirm = onConfirm,
        onDismiss = onConfirm,
    )
}

/** Shared shell for a section page: a [ZTopBar] with a back arrow, then the body. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The page paints the theme background over the full size. Content runs in ColumnScope, so
    // page bodies stack directly under the top bar.
    Column(modifier = Modifier.fillMaxSize().background(ZvonilkaTheme.colors.background)) {
        ZTopBar(title = title, onBack = onBack, actions = actions)
        content()
    }
}

/**
 * Shared confirm/alert dialog with [ZTextButton] actions.
 * [dismiss] renders no dismiss action at all when null.
 * [danger] is passed to the confirm button. [body] optionally renders extra content under [text].
 */
@Composable
internal fun ZDialog(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    text: String?,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String? = null,
    danger: Boolean = false,
    body: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = ZvonilkaTheme.colors
    // When dismiss is null, dismissButton becomes null and no button is shown. onDismissRequest
    // still calls onDismiss when the dialog is closed without a button, for example by back or by
    // tapping outside.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ZTextButton(text = confirm, onClick = onConfirm, danger = danger) },
        dismissButton = dismiss?.let { label -> { ZTextButton(text = label, onClick = onDismiss) } },
        icon = { Icon(icon, contentDescription = null, tint = iconTint) },
        title = { Text(title, color = c.onSurface, style = ZvonilkaTheme.type.dialogTitle) },
        text = {
            Column {
                // text is nullable, so a caller can pass null and show only body.
                if (text != null) {
                    Text(
                        text = text,
                        color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // body runs in the inner Column's scope, so it can use ColumnScope modifiers and
                // always renders below text.
                body?.invoke(this)
            }
        },
        shape = RoundedCornerShape(ZRadius.dialog),
        containerColor = c.surface,
    )
}

/** A thin determinate progress bar; [fraction] is clamped to 0..1. */
@Composable
internal fun ZProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    // The outer Box is the grey track and takes the caller's modifier. The inner bar starts from a
    // fresh Modifier, so caller modifiers never apply to the filled part.
    val c = ZvonilkaTheme.colors
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(c.surfaceVariant),
    ) {
        // The fill width is the clamped fraction of the track. For example, 0.25 fills a quarter
        // of the track, 1.4 becomes 1 and fills it completely, and -0.2 becomes 0 and shows an
        // empty track.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(c.primary),
        )
    }
}

/** The shared full-width footer action for a form page. */
@Composable
internal fun FooterButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The button fills the footer row.
        ZButton(text = text, onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * This function resolves a SettingsProblem to user-facing text in the current composition, so it
 * can only be called from composable code. The when has no else branch, so every new
 * SettingsProblem value must be given a message here.
 */
@Composable
internal fun problemText(problem: SettingsProblem): String = stringResource(
    when (problem) {
        SettingsProblem.NETWORK -> R.string.st_err_network
        SettingsProblem.STORAGE_FULL -> R.string.st_err_storage
        SettingsProblem.CORRUPTED -> R.string.st_err_corrupted
        SettingsProblem.FORBIDDEN -> R.string.st_err_forbidden
        SettingsProblem.NOT_FOUND -> R.string.st_err_not_found
        SettingsProblem.LAST_ADMIN -> R.string.st_err_last_admin
        // Camera problems reuse the shared camera messages.
        SettingsProblem.CAMERA_DENIED -> CameraProblem.PermissionDenied.messageRes
        SettingsProblem.NO_CAMERA_APP -> CameraProblem.NoCameraApp.messageRes
        // FAILED maps to the generic failure message used when no more specific problem applies.
        SettingsProblem.FAILED -> R.string.st_err_failed
    },
)
