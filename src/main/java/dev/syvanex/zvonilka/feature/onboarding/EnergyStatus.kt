/*
 * Turns device and app settings into a per-item readiness report, and opens the matching system
 * screen for an item. probe reads system services, shared preferences and Build into an
 * EnergyProbe. evaluate maps that probe to states without touching Android, and check chains the
 * two steps. open launches a settings screen for each item and falls back to the app details
 * screen. For autostart it stores the confirmation flag that probe later reads from the same
 * preferences file.
 */
package dev.syvanex.zvonilka.feature.onboarding

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object EnergyStatus {
    private const val GMS = "com.google.android.gms"
    /**
     * probe reads this file and key and open writes them, so both must match or autostart never
     * reads as confirmed.
     */
    private const val PREFS = "zv_onboarding_energy"
    private const val KEY_AUTOSTART = "autostart_confirmed"

    fun evaluate(probe: EnergyProbe): EnergyReport {
        val oem = Autostart.oemOf(probe.manufacturer, probe.brand)
        // Below API 34 full-screen is OK whatever the flag: sdk 33 with canUseFullScreenIntent
        // false gives OK. Battery is OK only when the app is exempt and not background-restricted.
        // Fallback is OK when Google services are present or the fallback is on.
        return EnergyReport(
            items =
                mapOf(
                    EnergyItem.NOTIFICATIONS to probe.notificationsEnabled.ok(),
                    EnergyItem.FULL_SCREEN to
                        (probe.sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || probe.canUseFullScreenIntent).ok(),
                    EnergyItem.BATTERY to
                        (probe.ignoringBatteryOptimizations && !probe.backgroundRestricted).ok(),
                    EnergyItem.AUTOSTART to
                        if (oem == null) {
                            // With no OEM this item drops out of applicable, so the report counts
                            // four items instead of five.
                            EnergyItemState.NOT_APPLICABLE
                        } else {
                            probe.autostartConfirmed.ok()
                        },
                    EnergyItem.FALLBACK to
                        (probe.hasGoogleServices || probe.fallbackEnabled).ok(),
                ),
            oem = oem,
        )
    }

    private fun Boolean.ok(): EnergyItemState = if (this) EnergyItemState.OK else EnergyItemState.NEEDS_ACTION

    /**
     * fallbackEnabled defaults to false, so FALLBACK is then OK only when the Google services
     * package is installed.
     */
    fun check(
        context: Context,
        fallbackEnabled: Boolean = false,
    ): EnergyReport = evaluate(probe(context, fallbackEnabled))

    fun probe(
        context: Context,
        fallbackEnabled: Boolean,
    ): EnergyProbe {
        val sdk = Build.VERSION.SDK_INT
        val nm = context.getSystemService(NotificationManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        val am = context.getSystemService(ActivityManager::class.java)

        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // On API 34 and later, a missing NotificationManager reads as not allowed.
        val fullScreen = sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm?.canUseFullScreenIntent() == true
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
        // isBackgroundRestricted exists from API 28, so older releases count as unrestricted.
        val restricted = sdk >= Build.VERSION_CODES.P && am?.isBackgroundRestricted == true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // getPackageInfo throws when the package is absent, so isSuccess tells whether it is
        // installed; null Build fields become empty strings.
        return EnergyProbe(
            sdkInt = sdk,
            notificationsEnabled = notifications,
            canUseFullScreenIntent = fullScreen,
            ignoringBatteryOptimizations = ignoring,
            backgroundRestricted = restricted,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            autostartConfirmed = prefs.getBoolean(KEY_AUTOSTART, false),
            hasGoogleServices =
                runCatching { context.packageManager.getPackageInfo(GMS, 0) }.isSuccess,
            fallbackEnabled = fallbackEnabled,
        )
    }

    fun open(
        context: Context,
        item: EnergyItem,
    ) {
        val pkg = Uri.fromParts("package", context.packageName, null)
        val appDetails = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        val primary =
            when (item) {
                EnergyItem.NOTIFICATIONS ->
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

                EnergyItem.FULL_SCREEN ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
                    } else {
                        appDetails
                    }

                EnergyItem.BATTERY -> {
                    val pm = context.getSystemService(PowerManager::class.java)
                    if (pm?.isIgnoringBatteryOptimizations(context.packageName) == true) {
                        appDetails // already exempt, so show app details
                    } else {
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
                    }
                }

                EnergyItem.AUTOSTART -> {
                    // Opening the autostart screen counts as confirmation. The flag is saved
                    // before launch, so the next probe reports OK even if the user changes
                    // nothing.
                    context
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_AUTOSTART, true)
                        .apply()
                    // choose gets a predicate that reports whether a target's component resolves
                    // to an activity; an AppDetails result opens the app details screen.
                    val choice =
                        Autostart.choose(
                            Build.MANUFACTURER.orEmpty(),
                            Build.BRAND.orEmpty(),
                        ) { t -> resolves(context, t.intent()) }
                    when (choice) {
                        is AutostartChoice.Direct -> choice.target.intent()
                        AutostartChoice.AppDetails -> appDetails
                    }
                }

                // Fallback has no screen here, so nothing is launched.
                EnergyItem.FALLBACK -> return
            }
        // If the item's screen is missing or refused, app details is tried once, and a second
        // failure is dropped silently.
        if (!primary.start(context)) {
            appDetails.start(context)
        }
    }

    private fun AutostartTarget.intent(): Intent = Intent().setComponent(ComponentName(packageName, className))

    private fun resolves(
        context: Context,
        intent: Intent,
    ): Boolean = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

    /**
     * NEW_TASK is needed because context may not be an Activity. The call returns false instead of
     * throwing when no activity matches or the launch is denied.
     */
    private fun Intent.start(context: Context): Boolean =
        try {
            context.startActivity(addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
}
